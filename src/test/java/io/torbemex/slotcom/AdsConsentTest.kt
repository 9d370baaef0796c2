/*
 * Drives the ad consent flow through PortalHost messages: a known user alone leaves the ad SDK
 * unstarted, a permission request granting ads posts CAN_REQUEST_ADS and starts it with that user,
 * and a rewarded video shown with no ad ready waits until one becomes available.
 */
package io.torbemex.slotcom

import app.di.ServiceLocator
import app.portal.EventType
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsConsentTest {
    @Test
    fun consentGatesTheAdsWhichShowOrStayPending() {
        val host = PortalHost()
        host.start()
        val posted = mutableListOf<String>()
        for (event in listOf(EventType.CAN_REQUEST_ADS, EventType.TOS_ACCEPTED)) {
            // Topics are recorded in posting order, since the bus calls listeners on the posting
            // thread.
            ServiceLocator.getEventBus.subscribe(event) { topic, _ -> posted.add(topic) }
        }

        // Job 13: without consent the ad SDK waits, even with a user
        host.send("currentUser", "r1", """{"userId": "u1"}""")
        assertNull(IronSource.userId)
        host.send("tosAccepted", "r2")
        assertEquals(listOf("EventType.TOS_ACCEPTED"), posted)

        host.send("requestPermissions", "r3", """{"ads": true, "notifications": true}""")
        // With both asked, notifications, ads and tracking all come back allowed.
        assertTrue(host.answers("requestPermissions").single().endsWith("""('requestPermissions', 'r3', '{"notificationsAllowed":true,"adsAllowed":true,"trackingAllowed":true}');"""))
        host.send("requestPermissions", "r4", """{"ads": true}""")
        // Two requests show the consent form only once.
        assertEquals(1, ShadowLog.getLogsForTag("UserMessagingPlatform").count { it.msg.contains("Consent form shown") })
        assertEquals(listOf("EventType.TOS_ACCEPTED", "EventType.CAN_REQUEST_ADS"), posted)

        // Job 14: consent and a user start the SDK
        assertEquals("u1", IronSource.userId)
        // The ready notice arrives unprompted, under a null request id.
        assertTrue(host.answers("videoAdReady").single().endsWith("('videoAdReady', null, '{}');"))
        assertTrue(host.send("videoAdAvailable", "r5").single().endsWith("('videoAdAvailable', 'r5', '{\"available\":false}');"))
        host.send("showVideoAd", "r6")
        // With no ad loaded, the show ends in the low-connection toast.
        assertEquals(host.main.get().getString(R.string.sc_error_connection_low), ShadowToast.getTextOfLatestToast())
        // A pending show is served when an ad becomes available, instead of telling the portal
        val sentBefore = host.answers("videoAdAvailable").size
        ServiceLocator.getRewardedVideoAdsService.onAdAvailable(null)
        host.settle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(sentBefore, host.answers("videoAdAvailable").size)
    }
}
