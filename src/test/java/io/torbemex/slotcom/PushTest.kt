/*
 * Checks push: the OneSignal app id the app sets, tags sent from portal messages, and notification
 * clicks that become a deep link for the page.
 */
package io.torbemex.slotcom

import app.di.ServiceLocator
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Sends a click to the notification service with the given additional data, or none.
     */
    private fun click(data: JSONObject?) = ServiceLocator.getNotificationService.onClick(object : INotificationClickEvent {
        override val notification = object : INotification {
            override val additionalData = data
        }
    })

    @Test
    fun pushIsSetUpTaggedAndOpensDeepLinks() {
        val host = PortalHost()
        host.start()
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)

        host.send("sendOneSignalTag", "r1", """{"tagKey": "tier", "tagValue": "gold"}""")
        assertEquals(mapOf("tier" to "gold"), OneSignal.getUser().tags)
        // A tag without tagValue sets nothing, yet one script still comes back.
        assertEquals(1, host.send("sendOneSignalTag", "r2", """{"tagKey": "level"}""").size)
        assertEquals(mapOf("tier" to "gold"), OneSignal.getUser().tags)

        click(null)
        click(JSONObject("""{"campaign": "x"}"""))
        click(JSONObject("""{"redeem": "GIFT"}"""))
        // Of the three clicks only the one with redeem produces a script; redeem becomes
        // redeemCode and both tokens stay null.
        val links = host.settle()
        assertEquals(1, links.size)
        assertTrue(links[0].endsWith("""receiveMessageFromNative('onDeepLink', null, '{"redeemCode":"GIFT","resetPasswordToken":null,"emailConfirmationToken":null}');"""))
    }
}
