package io.torbemex.slotcom

import android.content.Intent
import android.net.Uri
import android.view.View
import app.di.ServiceLocator
import app.portal.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashHandsOffToTheMainScreenWhichLoadsTheLandingUrl() {
        val host = PortalHost()
        val handOff = host.start("https://www.primary.example/?redeem=CODE")
        assertEquals(View.VISIBLE, host.splash.get().findViewById<View>(R.id.fullscreen_content).visibility)
        assertEquals(FullscreenActivity::class.java.name, handOff.component!!.className)
        assertEquals("CODE", handOff.getStringExtra("redeem"))
        assertFalse(host.splash.get().supportActionBar!!.isShowing)
        assertTrue(host.splash.get().isFinishing)
        assertEquals("https://www.primary.example/landing?newLogin=true&redeem=CODE", shadowOf(host.webView).lastLoadedUrl)
        assertEquals("portal", host.screen())

        // Deep-link values present at creation go into the landing URL once, then are cleared
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.primary.example/?redeem=R&resetPasswordToken=P&emailConfirmationToken=E"))
        host.main = Robolectric.buildActivity(FullscreenActivity::class.java, link).setup()
        host.settle()
        assertEquals(
            "https://www.primary.example/landing?newLogin=true&redeem=R&resetPasswordToken=P&emailConfirmationToken=E",
            shadowOf(host.webView).lastLoadedUrl
        )
        ServiceLocator.getEventBus.post(EventType.GO_HOME)
        host.settle()
        assertEquals("https://www.primary.example/landing?newLogin=true", shadowOf(host.webView).lastLoadedUrl)
    }
}
