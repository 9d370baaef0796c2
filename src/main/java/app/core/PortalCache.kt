package app.core

import android.content.Context

/**
 * The app's small key-value store, kept in shared preferences.
 */
object PortalCache {
    private fun store(service: ActivityAwareService) =
        service.context.getSharedPreferences("slotcom", Context.MODE_PRIVATE)

    /** An absent key reads as "". */
    fun read(service: ActivityAwareService, key: String): String =
        store(service).getString(key, "") ?: ""

    fun write(service: ActivityAwareService, key: String, value: String) {
        store(service).edit().putString(key, value).apply()
    }

    fun clear(service: ActivityAwareService, key: String) {
        store(service).edit().remove(key).apply()
    }
}
