/*
 * Cold-starts the app from a link and checks the hand-off: the splash shows its content, hides the
 * action bar, starts the main screen with the redeem extra and finishes, and the main screen's web
 * view loads a landing URL built from the link.
 */
package io.torbemex.slotcom

import android.view.View
import app.di.ServiceLocator
import app.portal.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashHandsOffToTheMainScreenWhichLoadsTheLandingUrl() {
        val host = PortalHost()
        val handOff = host.start("https://www.primary.example/?redeem=R&resetPasswordToken=P&emailConfirmationToken=E")
        assertEquals(View.VISIBLE, host.splash.get().findViewById<View>(R.id.fullscreen_content).visibility)
        assertEquals(FullscreenActivity::class.java.name, handOff.component!!.className)
        assertEquals("R", handOff.getStringExtra("redeem"))
        assertFalse(host.splash.get().supportActionBar!!.isShowing)
        assertTrue(host.splash.get().isFinishing)
        assertEquals("portal", host.screen())

        // Deep-link values of a cold start go into the landing URL once, then are cleared
        assertEquals(
            "https://www.primary.example/landing?newLogin=true&redeem=R&resetPasswordToken=P&emailConfirmationToken=E",
            shadowOf(host.webView).lastLoadedUrl
        )
        // GO_HOME reloads the landing URL, now with newLogin=true alone.
        ServiceLocator.getEventBus.post(EventType.GO_HOME)
        host.settle()
        assertEquals("https://www.primary.example/landing?newLogin=true", shadowOf(host.webView).lastLoadedUrl)
    }
}
