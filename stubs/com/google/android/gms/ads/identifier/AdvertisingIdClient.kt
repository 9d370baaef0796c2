// Stand-in for Google Play services' advertising id client (Play services are not on this device):
// answers the device's advertising id, made once and kept in the device's settings, and its
// limit-ad-tracking setting.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AdvertisingIdClient {
    @JvmStatic
    @Synchronized
    fun getAdvertisingIdInfo(context: Context): Info {
        val resolver = context.contentResolver
        val id = Settings.Secure.getString(resolver, "advertising_id")
            ?: UUID.randomUUID().toString().also { Settings.Secure.putString(resolver, "advertising_id", it) }
        return Info(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0)
    }

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
