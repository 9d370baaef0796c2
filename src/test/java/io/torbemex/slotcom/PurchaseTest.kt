package io.torbemex.slotcom

import android.os.Looper
import app.di.ServiceLocator
import app.portal.EventType
import app.portal.JsMessageBridge
import app.portal.PortalMessage
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import purchase.billing.PurchaseInProgressException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private fun purchase(token: String, account: String, profile: String = "t-9") = Purchase(
        """{"orderId": "GPA.$token", "packageName": "io.torbemex.slotcom", "productId": "coins_small", "purchaseState": 0,
           "purchaseToken": "$token", "acknowledged": false, "obfuscatedAccountId": "$account", "obfuscatedProfileId": "$profile"}""",
        "signature"
    )

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun productsAndPurchasesGoThroughTheBillingClient() {
        val host = PortalHost()
        host.start()
        val service = ServiceLocator.getPurchaseService

        // Billing reconnects after 1 s, 2 s and 4 s
        repeat(3) { service.onBillingServiceDisconnected() }
        val setups = { logs("ScPurchaseService").count { it.startsWith("(onBillingSetupFinished)") } }
        val before = setups()
        for ((wait, count) in listOf(1L to 1, 1L to 2, 2L to 3)) {
            shadowOf(Looper.getMainLooper()).idleFor(wait, TimeUnit.SECONDS)
            assertEquals(before + count, setups())
        }

        host.send("currentUser", "r0", """{"userId": "u1", "userData": "{\"buys\": 0}"}""")

        // Job 15
        host.send("purchaseProductInfo", "r1", """{"productsIds": ["coins_small", "coins_large", "nope"]}""")
        assertTrue(host.answers("purchaseProductInfo").single().endsWith("""'{"products":[""" +
            """{"productId":"coins_small","title":"Bag of coins","description":"10,000 coins to play with","formattedPrice":"€1.99","price":1.99,"currency":"EUR"},""" +
            """{"productId":"coins_large","title":"Chest of coins","description":"150,000 coins to play with","formattedPrice":"€19.99","price":19.99,"currency":"EUR"}]}');"""))
        assertTrue(host.send("purchaseProductInfo", "r2", "{}").isEmpty())

        // Job 16, unpaid: cancelled; a second start while one runs is refused; consume ends it
        val bridge = shadowOf(host.webView).getJavascriptInterface("slotcomnative") as JsMessageBridge
        bridge.message("purchaseStart", "r3", """{"productId": "coins_small", "tokenId": "t-1"}""")
        assertThrows(PurchaseInProgressException::class.java) {
            bridge.message("purchaseStart", "r4", """{"productId": "coins_small", "tokenId": "t-1"}""")
        }
        host.settle()
        assertEquals(1, host.answers("purchaseStart").size)
        assertTrue(host.answers("purchaseValidate").single().endsWith(
            """'{"purchaseStatus":"CANCELLED","tokenId":"t-1","receipt":null,"transactionId":null}');"""))
        host.send("purchaseConsume", "r5")
        assertTrue("pendingPurchase null" in logs("ScPurchaseService"))

        // Paid (set by this test): authorised, then consumed and tracked as a first purchase
        AppsFlyerLib.getInstance().setDebugLog(true)
        BillingClient.nextPurchaseResult = purchase("tok1", "u1", "t-2")
        host.send("purchaseStart", "r6", """{"productId": "coins_small", "tokenId": "t-2"}""")
        assertTrue(host.answers("purchaseValidate").last().endsWith("""'{"purchaseStatus":"AUTHORISED","tokenId":"t-2",""" +
            """"receipt":"{ OrderId : \u0027GPA.tok1\u0027, PackageName : \u0027io.torbemex.slotcom\u0027, ProductId : \u0027coins_small\u0027, PurchaseTime : null, PurchaseState : 1 , PurchaseToken: \u0027tok1\u0027, DeveloperPayload: \u0027\u0027 }","transactionId":"tok1"}');"""))
        host.send("purchaseConsume", "r7")
        host.settle(1500)
        assertTrue(BillingClient.ownedPurchases.isEmpty())
        val events = logs("FirebaseAnalytics")
        assertTrue(events.any { it.startsWith("logEvent purchase {currency=EUR, value=1.99}") })
        assertTrue(events.any { it.startsWith("logEvent ps_first_purchase {currency=EUR, value=1.99}") })
        assertTrue(logs("AppsFlyer_6.13.0").any { it.endsWith("sendTrackingWithEvent: ps_first_purchase") })

        // A purchase left owned is picked up when a user is set; one for another account is consumed unvalidated
        BillingClient.ownedPurchases.add(purchase("tok2", "someone-else"))
        host.send("currentUser", "r8", """{"userId": "u1"}""")
        host.settle(1000)
        assertTrue(BillingClient.ownedPurchases.isEmpty())
        assertEquals(2, host.answers("purchaseValidate").size)
        BillingClient.ownedPurchases.add(purchase("tok3", "u1"))
        host.send("currentUser", "r9", """{"userId": "u1"}""")
        assertTrue(host.answers("purchaseValidate").last().contains(""""transactionId":"tok3""""))
        // Later buys (the other account's too) are tracked, but not as first purchases
        host.send("purchaseConsume", "r10")
        host.settle(1500)
        assertEquals(3, logs("FirebaseAnalytics").count { it.startsWith("logEvent purchase ") })
        assertEquals(1, logs("FirebaseAnalytics").count { it.startsWith("logEvent ps_first_purchase ") })
        BillingClient.ownedPurchases.add(purchase("tok4", "u1"))
        host.send("currentUser", "r11", """{"userId": "u1"}""")

        // A consume that finds billing disconnected sends the user home and keeps the purchase
        val home = mutableListOf<String>()
        ServiceLocator.getEventBus.subscribe(EventType.GO_HOME) { topic, _ -> home.add(topic) }
        host.main.pause().stop().destroy()
        ServiceLocator.getEventBus.post(PortalMessage.M_PURCHASE_CONSUME, mapOf("params" to emptyMap<String, Any>()))
        host.settle(1000)
        assertEquals(listOf("EventType.GO_HOME"), home)
        assertEquals(1, BillingClient.ownedPurchases.size)
    }
}
