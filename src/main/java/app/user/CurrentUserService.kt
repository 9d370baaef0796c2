/*
 * Keeps the current user in step with portal messages: after application create, a current-user
 * message stores an id and optional JSON-parsed user data, then posts USER_SET carrying the login
 * flag. A logout message is passed on as a LOGOUT event. Stored state changes only through
 * setUser.
 */
package app.user

import app.di.JsonHolder
import app.portal.EventType
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import io.torbemex.slotcom.SlotcomApplication
import io.torbemex.slotcom.features.user.ScUserData

class CurrentUserService(private val notificationCenter: NotificationCenter) : ActivityAwareService {

    var userId: String? = null
        private set
    var userData: ScUserData? = null
        private set

    fun isLoggedIn(): Boolean = loggedIn

    private var loggedIn = false

    private var status = "unknown"

    override fun onApplicationCreate(application: SlotcomApplication) {
        notificationCenter.subscribeWithAck(PortalMessage.M_CURRENT_USER) { params ->
            val userId = params["userId"] as? String ?: return@subscribeWithAck
            val userDataJson = params["userData"] as? String

            parseUserData(userId, userDataJson)
        }

        notificationCenter.subscribeWithAck(PortalMessage.M_LOGOUT) {
            notificationCenter.post(EventType.LOGOUT)
        }
    }

    private fun parseUserData(userId: String?, userDataJson: String?) {
        val userData = userDataJson?.let {
            try {
                JsonHolder.gson.fromJson(it, ScUserData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        setUser(userId, userData)
    }

    private fun setUser(userId: String?, userData: ScUserData?) {
        this.userId = userId
        this.userData = userData
        // A blank id such as "  " counts as logged out even though userId keeps it.
        loggedIn = !userId.isNullOrBlank()
        Logger.debug("ScCurrentUserService") { "CurrentUserService registered user with ID: $userId" }
        notificationCenter.post(UserEvent.USER_SET, mapOf(
            "set" to loggedIn,
            "currentUserId" to userId,
            "currentUserData" to userData
        ))
    }
}
