// Stand-in for Firebase Remote Config (Firebase can't run here): it reads the defaults XML for
// real; with no config server here, fetchAndActivate completes without new values.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import android.content.Context
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Reads a defaultsMap XML resource: entry elements, each with a key and a value. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        // Firebase finds the application by itself; so does this stand-in.
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val parser = application.resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { values[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
        Log.i(TAG, "defaults $values")
        return Tasks.forResult(null)
    }

    /** No server answers here, so nothing new is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = values[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
