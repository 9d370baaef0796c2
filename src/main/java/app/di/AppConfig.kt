package app.di

import com.google.gson.Gson

object AppConfig {
    /** Set in the native app, so the web view tells the portal it runs inside it. */
    val nativeMarker: String? = "ScNative"
}

object BundleConfig {
    /** This build loads the portal's own bundle. */
    val customBundleUri: String? = null
}

object PortalFlags {
    /** When on, the portal host is chosen by pinging the primary host, then the fallback. */
    @Volatile
    var portalResolutionEnabled = false

    fun isPortalResolutionEnabled(): Boolean = portalResolutionEnabled
}

object JsonHolder {
    val gson = Gson()
}
