/*
 * Captures redeem, password-reset and email-confirmation values from the query string of an
 * incoming intent URI and forwards them to the web portal as one M_ON_DEEP_LINK message. Values
 * parsed when the activity is created are only stored. They go out when onNewIntent or
 * setRedeemCode calls dispatchDeepLink, which clears all three after sending so each link is
 * delivered once.
 */
package app.consent

import android.content.Intent
import app.di.ServiceLocator
import app.portal.PortalMessage
import app.portal.WebBridge
import app.core.ActivityAwareService
import app.core.Logger
import io.torbemex.slotcom.FullscreenActivity

class DeepLinkService : ActivityAwareService {

    companion object {
        private const val TAG = "ScDeepLinkService"

        private const val QUERY_REDEEM = "redeem"

        private const val KEY_REDEEM_CODE = "redeemCode"
        private const val KEY_PASSWORD_RESET_TOKEN = "resetPasswordToken"
        private const val KEY_EMAIL_CONFIRMATION_TOKEN = "emailConfirmationToken"
    }

    var redeemCode: String? = null
        private set
    var resetPasswordToken: String? = null
        private set
    var emailConfirmationToken: String? = null
        private set

    private val bridge: WebBridge
        get() = ServiceLocator.getWebBridge

    /**
     * Sends only if at least one value is non-blank. The map still carries all three keys, with
     * absent ones as null, and clearing afterwards stops a later call from resending them.
     */
    private fun dispatchDeepLink() {
        if (hasRedeemCode() || hasResetPasswordToken() || hasEmailConfirmationToken()) {
            bridge.send(
                PortalMessage.M_ON_DEEP_LINK, mapOf(
                    KEY_REDEEM_CODE to redeemCode,
                    KEY_PASSWORD_RESET_TOKEN to resetPasswordToken,
                    KEY_EMAIL_CONFIRMATION_TOKEN to emailConfirmationToken
                )
            )
            clearDeepLink()
        }
    }

    private fun parseDeepLink(intent: Intent?) {
        // Opaque URIs such as mailto: are skipped because getQueryParameter throws on them, and
        // earlier values stay in place.
        intent?.data?.apply {
            if (isHierarchical) {
                val data = intent.dataString
                Logger.debug(TAG) { "Deep link detected $data" }
                // Each parse overwrites all three fields, so a parameter missing from the new link
                // resets its field to null. The redeem value is read from the query key "redeem"
                // but sent as "redeemCode".
                redeemCode = getQueryParameter(QUERY_REDEEM)
                resetPasswordToken = getQueryParameter(KEY_PASSWORD_RESET_TOKEN)
                emailConfirmationToken = getQueryParameter(KEY_EMAIL_CONFIRMATION_TOKEN)
            }
        }
    }

    fun clearDeepLink() {
        redeemCode = null
        resetPasswordToken = null
        emailConfirmationToken = null
    }

    fun hasEmailConfirmationToken(): Boolean = !emailConfirmationToken.isNullOrBlank()
    fun hasResetPasswordToken(): Boolean = !resetPasswordToken.isNullOrBlank()
    fun hasRedeemCode(): Boolean = !redeemCode.isNullOrBlank()

    override fun onNewIntent(intent: Intent?) {
        parseDeepLink(intent)
        dispatchDeepLink()
    }

    override fun onActivityCreated(activity: FullscreenActivity) {
        parseDeepLink(activity.intent)
    }

    fun setRedeemCode(redeemValue: String) {
        this.redeemCode = redeemValue
        dispatchDeepLink()
    }

}
