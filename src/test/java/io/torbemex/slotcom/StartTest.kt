package io.torbemex.slotcom

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashHandsOffToTheMainScreenWhichLoadsTheLandingUrl() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.primary.example/?redeem=CODE"))
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java, link).setup()
        assertEquals(View.VISIBLE, splash.get().findViewById<View>(R.id.fullscreen_content).visibility)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, next.component!!.className)
        assertEquals("CODE", next.getStringExtra("redeem"))
        assertTrue(splash.get().isFinishing)

        val main = Robolectric.buildActivity(FullscreenActivity::class.java, next).setup()
        ShadowLooper.idleMainLooper()
        val webView = main.get().findViewById<WebView>(R.id.webView)
        assertEquals("https://www.primary.example/landing?newLogin=true&redeem=CODE", shadowOf(webView).lastLoadedUrl)
    }
}
