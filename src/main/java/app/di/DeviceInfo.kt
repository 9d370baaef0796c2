package app.di

/**
 * The advertising ID may be absent, but the Android ID is non-null.
 */
class DeviceInfo(val advertisingId: String?, val androidId: String)
