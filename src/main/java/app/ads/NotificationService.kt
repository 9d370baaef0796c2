/*
 * Connects the OneSignal SDK to the app's events. onApplicationCreate initializes the SDK and
 * registers this object as the click listener. It also follows USER_SET events to log the SDK user
 * in or out, and turns portal tag messages into user tags. onClick hands a "redeem" value from a
 * tapped notification's data to deepLinkService. The private map extensions read typed fields and
 * yield null for absent or mistyped entries.
 */
package app.ads

import android.util.Log
import app.consent.DeepLinkService
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import app.user.UserEvent
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import app.core.ActivityAwareService
import app.core.NotificationCenter
import com.onesignal.OneSignal as OneSignalSdk
import io.torbemex.slotcom.SlotcomApplication

class NotificationService(
    private val deepLinkService: DeepLinkService,
    private val notificationCenter: NotificationCenter,
) : ActivityAwareService,
    INotificationClickListener {
    override fun onApplicationCreate(application: SlotcomApplication) {
        val oneSignalAppId = "YOUR_ONESIGNAL_APP_ID"

        OneSignalSdk.initWithContext(application.applicationContext, oneSignalAppId)

        OneSignalSdk.getNotifications().addClickListener(this)

        // Sync user Id with User change event
        notificationCenter.subscribe(UserEvent.USER_SET, ::onUserSet)

        // Portal Messaging
        notificationCenter.subscribeWithAck(
            topic = PortalMessage.M_SEND_ONE_SIGNAL_TAG,
        ) { messageData ->
            val tagKey = messageData.tagKey ?: return@subscribeWithAck
            // If either tag field is not a String, the handler returns without adding a tag.
            val tagValue = messageData.tagValue ?: return@subscribeWithAck
            OneSignalSdk.getUser().addTag(tagKey, tagValue)
        }
    }

    private val Map<String, *>.tagKey: String?
        get() = this["tagKey"] as? String

    private val Map<String, *>.tagValue: String?
        get() = this["tagValue"] as? String

    private val Map<String, *>.set: Boolean?
        get() = this["set"] as? Boolean

    private val Map<String, *>.currentUserId: String?
        get() = this["currentUserId"] as? String

    fun hasNotificationPermission(): Boolean = OneSignalSdk.getNotifications().permission

    private fun onUserSet(eventName: String, data: Map<String, Any?>) {
        // A missing or non-Boolean "set" ends the handler. true logs in with currentUserId, and
        // false logs out.
        when (data.set ?: return) {
            true -> {
                val currentUserId = data.currentUserId

                OneSignalSdk.login(currentUserId!!)
            }
            false -> OneSignalSdk.logout()
        }
    }

    override fun onClick(event: INotificationClickEvent) {
        val data = event.notification.additionalData

        Log.i("ScOneSignalService", "Notification Opened with Data: $data")

        if (data == null) return

        // optString returns the given default when the key is absent, so the blank check below
        // covers both missing and empty codes.
        val redeemCode = data.optString("redeem", "")

        if (!redeemCode.isNullOrBlank()) {
            Log.i("ScOneSignalService", "redeem set with value: $redeemCode")

            deepLinkService.setRedeemCode(redeemCode)
        }
    }

    /**
     * Suspends until the permission request resolves; fallback is passed to the SDK unchanged.
     */
    suspend fun requestNotificationPermission(fallback: Boolean): Boolean = OneSignalSdk.getNotifications().requestPermission(fallback)
}
