/*
 * Robolectric tests of loading the portal: a WebView shadow records the debugging switch; one test
 * follows reloads on GO_HOME and after long pauses, the loading and reconnecting screens, and the
 * host chosen when resolution is on; the other serves static files through the web view client's
 * request interception against a local HTTP server.
 */
package io.torbemex.slotcom

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import app.core.PortalCache
import app.di.PortalFlags
import app.di.ServiceLocator
import app.portal.EventType
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.TimeUnit

/** Android's web view, which also keeps whether its contents may be debugged from a connected host. */
@Implements(WebView::class)
class DebuggableWebView : ShadowWebView() {
    companion object {
        /**
         * Static, like the Android method it records; null means it was never called.
         */
        var contentsDebugging: Boolean? = null

        /**
         * Robolectric routes the static WebView.setWebContentsDebuggingEnabled to this function by
         * name.
         */
        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun keepWebContentsDebugging(enabled: Boolean) {
            contentsDebugging = enabled
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PortalLoadTest {
    @Test
    @Config(shadows = [DebuggableWebView::class])
    fun thePortalLoadsReloadsAndShowsItsScreens() {
        val host = PortalHost()
        host.start()
        // A build that isn't debuggable keeps its web view closed to remote debugging
        assertEquals(false, DebuggableWebView.contentsDebugging)
        val webView = host.webView
        val landing = "https://www.primary.example/landing?newLogin=true"
        // True when the last load was the landing page; it then loads about:blank so the next call
        // sees only a newer load.
        fun reloaded(): Boolean {
            val url = shadowOf(webView).lastLoadedUrl
            webView.loadUrl("about:blank")
            return url == landing
        }
        assertEquals(true, reloaded())

        // GO_HOME, and a resume long after a pause, load the portal again; a short pause doesn't
        ServiceLocator.getEventBus.post(EventType.GO_HOME)
        host.settle()
        assertEquals(true, reloaded())
        // (the app reads the wall clock, so the pause is moved back rather than waited out)
        val pausedAt = ServiceLocator.getWebViewService.javaClass.getDeclaredField("pausedAt").apply { isAccessible = true }
        // 10 minutes away keeps the page and 3 hours reloads it, so the threshold lies between
        // them.
        for ((away, reloads) in listOf(TimeUnit.MINUTES.toMillis(10) to false, TimeUnit.HOURS.toMillis(3) to true)) {
            host.main.pause()
            // Set between pause and resume, so resume sees a pause that long ago.
            pausedAt.set(ServiceLocator.getWebViewService, Date(System.currentTimeMillis() - away))
            host.main.resume()
            host.settle()
            assertEquals(reloads, reloaded())
        }

        // The loading screen shows while a page loads; offline, the reconnecting screen
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, landing, null)
        host.settle()
        assertEquals("loading", host.screen())
        client.onPageFinished(webView, landing)
        host.settle()
        assertEquals("portal", host.screen())
        val connectivity = host.main.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // Removes the active network; the saved one is put back below.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        client.onPageStarted(webView, landing, null)
        host.settle()
        assertEquals("reconnecting", host.screen())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        client.onPageStarted(webView, landing, null)
        client.onPageFinished(webView, landing)
        host.settle()
        assertEquals("portal", host.screen())

        // With resolution on: a cached host is used; with none and both hosts down, the reconnecting screen
        PortalFlags.portalResolutionEnabled = true
        PortalCache.write(ServiceLocator.getPortalUrlResolver, "resolvedBasePortalUrl", "https://cached.example")
        ServiceLocator.getEventBus.post(EventType.GO_HOME)
        host.settle()
        assertEquals("https://cached.example/landing?newLogin=true", shadowOf(webView).lastLoadedUrl)
        PortalCache.clear(ServiceLocator.getPortalUrlResolver, "resolvedBasePortalUrl")
        // Blanked first, so a load during the next GO_HOME would show as a changed URL.
        webView.loadUrl("about:blank")
        ServiceLocator.getEventBus.post(EventType.GO_HOME)
        // Waits for 1000 ms of quiet rather than 500 before checking that nothing loaded.
        host.settle(1000)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertEquals("reconnecting", host.screen())
    }

    @Test
    fun theWebViewCacheServesStaticFilesFromDisk() {
        val host = PortalHost()
        host.start()
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "served ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val client = shadowOf(host.webView).webViewClient
        // Gives "<mime type> <body>" when the interceptor answers, and null when the web view is
        // left to load the URL.
        fun fetch(url: String, method: String = "GET") =
            client.shouldInterceptRequest(host.webView, webRequest(url, method))?.let { it.mimeType + " " + it.data.reader().readText() }

        assertEquals("application/javascript served /app.js", fetch("$base/app.js"))
        // html has no MIME type in the cache's list.
        assertNull(fetch("$base/index.html"))
        assertNull(fetch("$base/api.js", "POST"))
        server.stop(0)
        // With the server stopped, the same answer can only come from disk, while the
        // never-fetched style.css fails and passes through as null.
        assertEquals("application/javascript served /app.js", fetch("$base/app.js"))
        assertNull(fetch("$base/style.css"))
    }
}
