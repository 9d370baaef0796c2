/*
 * Thin logcat wrappers by level, each passing tag, message and optional Throwable straight to
 * android.util.Log.
 */
package app.core

import android.util.Log

/**
 * Writes to logcat. The lazy forms build their message only when called.
 */
object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug(tag: String, message: () -> String) = debug(tag, message())

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun info(tag: String, message: () -> String) = info(tag, message())

    /**
     * A null error logs the message without a stack trace.
     */
    fun warn(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    fun error(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }

    /**
     * Unlike its string form, this form cannot pass a Throwable.
     */
    fun error(tag: String, message: () -> String) = error(tag, message())
}
