package io.torbemex.slotcom

import android.provider.Settings
import app.di.ServiceLocator
import app.portal.EventType
import app.portal.PortalMessage
import com.facebook.AccessToken
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun answer(key: String, requestId: String, json: String) =
        "receiveMessageFromNative('$key', '$requestId', '$json');"

    @Test
    fun portalMessagesAreAnsweredThroughTheBridge() {
        val host = PortalHost()
        host.start()

        // Job 3: echo; the script literal keeps the JSON's escapes, so the page parses the same params
        assertTrue(host.send("echo", "r1", """{"a": 1, "b": {"c": [1, "x"]}, "q": "say \"hi\"\nback\\slash"}""").single()
            .endsWith(answer("echo", "r1", """{"a":1,"b":{"c":[1,"x"]},"q":"say \\"hi\\"\\nback\\\\slash"}""")))

        // Job 4: settings persist in the "portal" DataStore, numbers and booleans as text; an unknown key comes back null
        assertTrue(host.send("updateSettings", "r2", """{"k1": "v1", "k2": "v2", "k4": 5, "k5": true}""").single()
            .endsWith(answer("updateSettings", "r2", "{}")))
        assertTrue(host.send("getSettings", "r3", """{"keys": "k1,k2,k3,k4,k5"}""").single()
            .endsWith(answer("getSettings", "r3", """{"k1":"v1","k2":"v2","k3":null,"k4":"5","k5":"true"}""")))
        assertTrue(host.main.get().filesDir.resolve("datastore/portal.preferences_pb").readText().contains("v1"))

        // Job 5: USER_SET reaches its listeners; a blank id is logged out; logout posts LOGOUT
        AccessToken.setCurrentAccessToken(AccessToken("token", "fb-user", Date(Long.MAX_VALUE)))
        host.send("currentUser", "r4", """{"userId": "u42", "userData": "{\"buys\": 2}"}""")
        assertEquals("u42", ServiceLocator.getCurrentUserService.userId)
        assertEquals(2, ServiceLocator.getCurrentUserService.userData!!.getBuysCounter())
        assertTrue(ServiceLocator.getCurrentUserService.isLoggedIn())
        assertEquals("u42", OneSignal.externalId)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "setUserId u42" })
        host.send("currentUser", "r5", """{"userId": " "}""")
        assertFalse(ServiceLocator.getCurrentUserService.isLoggedIn())
        assertNull(OneSignal.externalId)
        val posted = mutableListOf<String>()
        ServiceLocator.getEventBus.subscribe(EventType.LOGOUT) { topic, _ -> posted.add(topic) }
        assertTrue(host.send("logout", "r6").single().endsWith(answer("logout", "r6", "{}")))
        assertEquals(listOf("EventType.LOGOUT"), posted)
        assertNull(AccessToken.getCurrentAccessToken())

        // Message rules: key and topic; a message without a requestId is answered under ''
        assertEquals(PortalMessage.M_PURCHASE_CONSUME, PortalMessage.fromKey("purchaseConsume"))
        assertEquals("purchaseConsume", PortalMessage.M_PURCHASE_CONSUME.key)
        assertThrows(IllegalArgumentException::class.java) { PortalMessage.fromKey("PortalMessage.echo") }

        ServiceLocator.getEventBus.post(PortalMessage.M_ECHO, mapOf("params" to mapOf("a" to "b")))
        assertTrue(host.settle().single().endsWith(answer("echo", "", """{"a":"b"}""")))

        // Job 18: the device's advertising id and Android id, the same on a second ask
        val androidId = Settings.Secure.getString(host.main.get().contentResolver, Settings.Secure.ANDROID_ID)
        val ids = host.send("getNativeIds", "r7").single().substringAfter("'r7', ")
        assertTrue(ids, ids.matches(Regex("""'\{"advertisingId":"[0-9a-f-]{36}","androidId":"$androidId"\}'\);""")))
        assertEquals(ids, host.send("getNativeIds", "r8").single().substringAfter("'r8', "))
    }
}
