/*
 * Checks that bridge messages reach the analytics SDKs, read back from their logcat lines:
 * Firebase user properties and events, with collection off until the terms are accepted, and an
 * AppsFlyer event.
 */
package io.torbemex.slotcom

import app.di.ServiceLocator
import app.portal.PortalMessage
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Messages under the FirebaseAnalytics tag, oldest first; comparing its size before and after
     * a send shows whether anything was logged.
     */
    private fun firebaseLog() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun analyticsMessagesReachTheTrackers() {
        val host = PortalHost()
        host.start()
        val firebase = FirebaseAnalytics.getInstance(host.main.get())
        // Collection starts off, before any terms are accepted.
        assertFalse(firebase.collectionEnabled)

        host.send("analyticsSetUserProperty", "r1", """{"name": "vip", "value": "gold"}""")
        assertTrue("setUserProperty vip=gold" in firebaseLog())

        // Parameters arrive as a map from the page, or as a JSON object from native callers
        host.send("analyticsLogEvent", "r2", """{"name": "level_up", "parameters": {"level": 3, "zone": "a"}}""")
        assertTrue("logEvent level_up {level=3, zone=a} collection=off" in firebaseLog())
        // The message goes straight onto the bus with its params and request id, skipping the
        // bridge; settle then collects what it caused.
        ServiceLocator.getEventBus.post(
            PortalMessage.M_ANALYTICS_LOG_EVENT,
            mapOf("params" to mapOf("name" to "spin", "parameters" to JSONObject("""{"bet": 5}""")), "requestId" to "r3")
        )
        host.settle()
        assertTrue("logEvent spin {bet=5} collection=off" in firebaseLog())

        // A message without a name is dropped, and still acked
        val before = firebaseLog().size
        assertEquals(1, host.send("analyticsLogEvent", "r4", """{"parameters": {"level": 3}}""").size)
        assertEquals(before, firebaseLog().size)

        host.send("tosAccepted", "r5")
        // Accepting the terms is what switched collection on.
        assertTrue(firebase.collectionEnabled)

        // Debug logging makes the SDK write its send line, which the last check matches.
        AppsFlyerLib.getInstance().setDebugLog(true)
        assertEquals(1, host.send("appsFlyerLogEvent", "r6", """{"name": "af_spin", "parameters": {"bet": 5}}""").size)
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_6.13.0").any { it.msg.endsWith("sendTrackingWithEvent: af_spin") })
    }
}
