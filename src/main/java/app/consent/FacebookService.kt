/*
 * Wraps Facebook Login so the portal can ask for a user ID and access token through the M_FB_LOGIN
 * message and get back either those or an error flag. At most one waiting request is held in
 * pendingLoginHandler. The SDK callback registered at application creation completes or cancels
 * that request, and a LOGOUT event logs the SDK out.
 */
package app.consent

import app.portal.EventType
import app.portal.PortalMessage
import app.portal.subscribeWithResponse
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import io.torbemex.slotcom.SlotcomApplication

class FacebookService(private val notificationCenter: NotificationCenter) : ActivityAwareService {

    companion object {
        private const val TAG = "ScFacebookService"
    }

    private var pendingLoginHandler: ((AccessToken?) -> Unit)? = null

    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun onApplicationCreate(application: SlotcomApplication) {
        AppEventsLogger.activateApp(application)
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                // Re-enters requestLogin with the waiting handler. If the SDK now holds an
                // unexpired token, the handler gets it; otherwise handlePendingLogin finds the
                // same handler and answers null.
                override fun onSuccess(result: LoginResult) {
                    resumePendingLogin()
                }

                override fun onCancel() {
                    Logger.info(TAG, "Facebook Login onCancel")
                    pendingLoginHandler?.let { it(null) }
                    pendingLoginHandler = null
                }

                // Only logs, so the waiting handler stays set, and a later request with another
                // handler is answered null.
                override fun onError(error: FacebookException) {
                    Logger.error(TAG) { "Facebook Login onError: $error" }
                }
            }
        )

        notificationCenter.subscribe(EventType.LOGOUT) { _, _ -> logOut()
        }

        notificationCenter.subscribeWithResponse(
            PortalMessage.M_FB_LOGIN
        ) { _, response ->
            this@FacebookService.requestLogin {
                val args = if (it != null) {
                    mapOf("userID" to it.userId, "accessToken" to it.token)
                } else {
                    mapOf("error" to true)
                }
                response(args)
            }
        }
    }

    fun resumePendingLogin() {
        val handler = pendingLoginHandler ?: return
        requestLogin(handler)
    }

    fun requestLogin(handler: (AccessToken?) -> Unit) {
        val accessToken = AccessToken.getCurrentAccessToken()

        // A still-valid token is returned at once without opening the login screen, and any
        // waiting handler is dropped.
        if (accessToken != null && !accessToken.isExpired) {
            pendingLoginHandler = null
            handler(accessToken)
            return
        }

        if (handlePendingLogin(handler)) return

        // The handler is stored after logIn is started and is answered later from the registered
        // callback.
        LoginManager.getInstance().logIn(activity, listOf("public_profile", "email"))
        pendingLoginHandler = handler
    }

    private fun handlePendingLogin(handler: (AccessToken?) -> Unit): Boolean {
        return pendingLoginHandler?.let {
            // The same handler means a resumed login that still has no token, so it gets null and
            // the slot is freed. A different handler gets null at once while the first one keeps
            // waiting.
            if (it == handler) {
                handler(null)
                pendingLoginHandler = null
            } else {
                handler(null)
                Logger.info(TAG, "Duplicated login request")
            }
            true
        } ?: false
    }

    fun logOut() {
        LoginManager.getInstance().logOut()
    }
}
