package io.torbemex.slotcom.webview_cache.config

/**
 * The static file extensions that the web-view cache keeps, each with the MIME type it is served
 * as.
 */
class CacheExtensionConfig {
    private val mimeTypes = mapOf(
        "js" to "application/javascript",
        "css" to "text/css",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "svg" to "image/svg+xml",
        "ico" to "image/x-icon",
        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "ttf" to "font/ttf",
        "mp3" to "audio/mpeg",
        "ogg" to "audio/ogg",
    )

    /** Null for an extension that is not cached. */
    fun mimeTypeOf(extension: String): String? = mimeTypes[extension.lowercase()]
}
