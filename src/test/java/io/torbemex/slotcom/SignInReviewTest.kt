package io.torbemex.slotcom

import android.content.Intent
import app.portal.JsMessageBridge
import com.facebook.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignInReviewTest {
    @Test
    fun facebookLoginAndAppReview() {
        val host = PortalHost()
        host.start()
        val bridge = shadowOf(host.webView).getJavascriptInterface("slotcomnative") as JsMessageBridge

        // Job 12: the sign-in screen opens for a result; a second request while one waits is refused at once;
        // backing out of the screen answers the first through FacebookService's callback manager
        bridge.message("fbLogin", "r1", "{}")
        bridge.message("fbLogin", "r2", "{}")
        host.settle()
        assertEquals(1, host.answers("fbLogin").size)
        assertEquals("com.facebook.LOGIN", host.backOut()!!.action)
        host.settle()
        assertEquals(listOf("r2", "r1"), host.answers("fbLogin").map { it.substringAfter("('fbLogin', '").substringBefore("'") })
        assertTrue(host.answers("fbLogin").all { it.endsWith("""'{"error":true}');""") })
        assertTrue(ShadowLog.getLogsForTag("ScFacebookService").any { it.msg == "Duplicated login request" })
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "fb-user", Date(System.currentTimeMillis() + 60_000)))
        assertTrue(host.send("fbLogin", "r3").single().endsWith("""('fbLogin', 'r3', '{"userID":"fb-user","accessToken":"fb-token"}');"""))

        // Job 10: the store listing, at once or when the in-app review fails (no Play Store here)
        for (message in listOf("""{"inAppReview": false, "fallBackToOutApp": false}""", """{"inAppReview": true, "fallBackToOutApp": true}""")) {
            host.send("startAppReview", "r4", message)
            val opened = shadowOf(host.main.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("market://details?id=io.torbemex.slotcom", opened.dataString)
        }
        host.send("startAppReview", "r5", """{"inAppReview": true, "fallBackToOutApp": false}""")
        assertNull(shadowOf(host.main.get()).nextStartedActivity)
    }
}
