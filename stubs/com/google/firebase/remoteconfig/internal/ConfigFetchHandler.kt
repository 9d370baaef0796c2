// Stand-in for Firebase Remote Config's fetch handler (Firebase can't run here).
package com.google.firebase.remoteconfig.internal

class ConfigFetchHandler {
    companion object {
        /** Twelve hours. */
        const val DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12L * 60 * 60
    }
}
