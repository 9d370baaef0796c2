/*
 * A request passes only if it is a GET over http or https whose last path segment has an extension
 * that CacheExtensionConfig maps to a MIME type; its file is named by the SHA-1 of the full URL,
 * downloaded with the page's headers when absent, then streamed back from disk.
 */
package io.torbemex.slotcom.webview_cache

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import io.torbemex.slotcom.webview_cache.config.CacheExtensionConfig
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Answers GET requests for static files from a cache on disk, fetching and storing a file on its
 * first request. Anything it doesn't cache, or fails to fetch, answers null so the web view loads
 * it itself.
 */
class WebViewCacheInterceptor private constructor(builder: Builder) {
    /**
     * Because the name hashes the whole URL, "app.js?v=1" and "app.js?v=2" are separate files.
     */
    private val cacheDir = File(builder.context.cacheDir, "webview_cache")
    private val debug = builder.debug
    private val extensionConfig = builder.extensionConfig

    class Builder(context: Context) {
        /**
         * The application context outlives any activity, so the builder holds no screen.
         */
        internal val context: Context = context.applicationContext
        internal var debug = false
        internal var extensionConfig = CacheExtensionConfig()

        fun setDebug(debug: Boolean) = apply { this.debug = debug }

        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { extensionConfig = config }

        fun build() = WebViewCacheInterceptor(this)
    }

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (request.method != "GET" || (url.scheme != "http" && url.scheme != "https")) return null
        // For "/js/App.JS" this gives "JS", which mimeTypeOf lowercases; a segment with no dot
        // gives "", and a URL with no last segment returns null.
        val extension = url.lastPathSegment?.substringAfterLast('.', "") ?: return null
        val mimeType = extensionConfig.mimeTypeOf(extension) ?: return null
        val file = File(cacheDir, sha1(url.toString()))
        return try {
            if (!file.exists()) {
                download(url.toString(), request.requestHeaders, file)
                if (debug) Log.d(TAG, "Stored $url")
            } else if (debug) {
                Log.d(TAG, "Served $url from the cache")
            }
            WebResourceResponse(mimeType, null, FileInputStream(file))
        } catch (e: IOException) {
            if (debug) Log.d(TAG, "Passing $url through: $e")
            null
        }
    }

    private fun download(url: String, headers: Map<String, String>?, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Any status but 200 throws before a file is written, so nothing is cached for it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            cacheDir.mkdirs()
            // Written aside and then renamed, so a broken download never stands as a cached file.
            val partial = File(cacheDir, file.name + ".part")
            connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
            if (!partial.renameTo(file)) throw IOException("Cannot store $file")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The 20 digest bytes, each as two lowercase hex digits, give a 40-character name.
     */
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "WebViewCache"
    }
}
