// Stand-in for Firebase Analytics (Firebase can't run here): only the members the app calls. It
// writes what it is given to logcat under the tag "FirebaseAnalytics" and keeps the collection switch,
// which starts on unless the app's manifest meta-data firebase_analytics_collection_enabled says false.
package com.google.firebase.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor(context: Context) {
    var collectionEnabled = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        ?.getBoolean("firebase_analytics_collection_enabled", true) ?: true
        private set

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Log.i(TAG, "logEvent $name {${values.orEmpty()}} collection=${if (collectionEnabled) "on" else "off"}")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "setUserId $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "setAnalyticsCollectionEnabled $enabled")
    }

    object Event {
        const val PURCHASE = "purchase"
    }

    object Param {
        const val CURRENCY = "currency"
        const val VALUE = "value"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics(context.applicationContext).also { instance = it }
    }
}
