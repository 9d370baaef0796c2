// Stand-in for the Facebook SDK's app events (sign-in services are not rebuilt).
package com.facebook.appevents

import android.app.Application
import android.util.Log

class AppEventsLogger {
    companion object {
        @JvmStatic
        fun activateApp(application: Application) {
            Log.i("AppEventsLogger", "activateApp ${application.packageName}")
        }
    }
}
