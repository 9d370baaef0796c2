// Stand-in for Google Play services' advertising id client (Play services are not on this device):
// answers the device's limit-ad-tracking setting.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        Info(Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking", 0) != 0)

    class Info(val isLimitAdTrackingEnabled: Boolean)
}
