// Stand-in for the OneSignal push SDK (its AAR tree can't be built here): only the members the app
// calls. It keeps the app id, the login and the tags, and writes each call to logcat under "OneSignal".
package com.onesignal

import android.content.Context
import android.util.Log
import com.onesignal.notifications.Notifications
import com.onesignal.user.User

object OneSignal {
    private const val TAG = "OneSignal"
    private val notifications = Notifications()
    private val user = User()

    var appId: String? = null
        private set
    var externalId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
        notifications.context = context.applicationContext
        Log.i(TAG, "initWithContext $appId")
    }

    fun getNotifications(): Notifications = notifications

    fun getUser(): User = user

    fun login(externalId: String) {
        this.externalId = externalId
        Log.i(TAG, "login $externalId")
    }

    fun logout() {
        externalId = null
        Log.i(TAG, "logout")
    }
}
