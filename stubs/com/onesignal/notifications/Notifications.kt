// Stand-in for OneSignal's notifications (its AAR tree can't be built here): the permission is the
// system's notification setting; no one can be asked here, so a request answers that setting.
package com.onesignal.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

class Notifications {
    internal var context: Context? = null
    private val clickListeners = ArrayList<INotificationClickListener>()

    val permission: Boolean
        get() = context?.let { NotificationManagerCompat.from(it).areNotificationsEnabled() } ?: false

    fun addClickListener(listener: INotificationClickListener) {
        clickListeners.add(listener)
    }

    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = permission
}

interface INotification {
    val additionalData: JSONObject?
}

interface INotificationClickEvent {
    val notification: INotification
}

fun interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}
