/*
 * Helpers: a connectivity check for any ActivityAwareService, and whole hours since a date,
 * truncated, so 90 minutes ago gives 1.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import java.util.Date
import java.util.concurrent.TimeUnit

fun ActivityAwareService.isConnected(): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network reads as not connected.
    @Suppress("DEPRECATION")
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Whole hours since the date; 0 for no date.
 */
fun timeSince(date: Date?): Long =
    if (date == null) 0 else TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - date.time)
