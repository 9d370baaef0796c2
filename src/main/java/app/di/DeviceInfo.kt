/*
 * Holds advertising and Android IDs and builds model and OS strings from Build.
 */
package app.di

import android.os.Build

class DeviceInfo(val advertisingId: String?, val androidId: String) {
    companion object {
        fun hardwareModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

        fun operatingSystem(): String = "Android ${Build.VERSION.RELEASE}"
    }
}
