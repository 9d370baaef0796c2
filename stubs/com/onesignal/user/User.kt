// Stand-in for OneSignal's user (its AAR tree can't be built here).
package com.onesignal.user

import android.util.Log

class User {
    val tags = HashMap<String, String>()
    val pushSubscription = PushSubscription()

    fun addTag(key: String, value: String) {
        tags[key] = value
        Log.i("OneSignal", "addTag $key=$value")
    }

    /** No push service registers this device here, so there is no token. */
    class PushSubscription {
        val token: String = ""
    }
}
