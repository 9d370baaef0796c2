/*
 * The app-wide holder that forwards each request to the interceptor built by its latest init.
 */
package io.torbemex.slotcom.webview_cache

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Holds the app's one cache interceptor. Until init, every request answers null.
 */
class WebViewCacheInterceptorSingleton private constructor() {
    /**
     * Volatile, so an interceptor set on one thread is seen by requests arriving on another.
     */
    @Volatile
    private var interceptor: WebViewCacheInterceptor? = null

    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = builder.build()
    }

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? =
        interceptor?.interceptRequest(request)

    companion object {
        private val instance = WebViewCacheInterceptorSingleton()

        @JvmStatic
        fun getInstance() = instance
    }
}
