/*
 * Drives the purchase service through the portal host and the billing stub: reconnect timing,
 * product info, unpaid, refused and paid flows, owned purchases picked up when a user is set,
 * analytics tracking, and a consume while billing is disconnected. The steps share one host and
 * the stub's static owned list and paid flag, so their order matters.
 */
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
    private fun purchase(token: String, account: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
        """{"orderId": "GPA.$token", "packageName": "io.torbemex.slotcom", "productId": "coins_small", "purchaseState": $state,
           "purchaseToken": "$token", "acknowledged": $acknowledged, "obfuscatedAccountId": "$account", "obfuscatedProfileId": "t-9"}""",
        "signature"
    )

    /**
     * Texts of the messages Robolectric captured under the given log tag.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun productsAndPurchasesGoThroughTheBillingClient() {
        val host = PortalHost()
        host.start()
        val service = ServiceLocator.getPurchaseService

        // Billing reconnects after 1 s, 2 s and 4 s
        repeat(3) { service.onBillingServiceDisconnected() }
        // Counts setup callbacks logged so far; taking before after the three disconnects keeps
        // earlier connections out of the count.
        val setups = { logs("ScPurchaseService").count { it.startsWith("(onBillingSetupFinished)") } }
        val before = setups()
        // The main looper's clock reaches 1 s, 2 s and 4 s in total, and one more setup must
        // appear at each mark, so the three retries run from the same starting point.
        for ((wait, count) in listOf(1L to 1, 1L to 2, 2L to 3)) {
            shadowOf(Looper.getMainLooper()).idleFor(wait, TimeUnit.SECONDS)
            assertEquals(before + count, setups())
        }

        host.send("currentUser", "r0", """{"userId": "u1", "userData": "{\"buys\": 0}"}""")

        // Job 15
        host.send("purchaseProductInfo", "r1", """{"productsIds": ["coins_small", "coins_large", "nope"]}""")
        // Only ids the store listing holds come back, each price both formatted and as a number;
        // nope is dropped.
        assertTrue(host.answers("purchaseProductInfo").single().endsWith("""'{"products":[""" +
            """{"productId":"coins_small","title":"Bag of coins","description":"10,000 coins to play with","formattedPrice":"€1.99","price":1.99,"currency":"EUR"},""" +
            """{"productId":"coins_large","title":"Chest of coins","description":"150,000 coins to play with","formattedPrice":"€19.99","price":19.99,"currency":"EUR"}]}');"""))
        // Without a productsIds list no script comes back.
        assertTrue(host.send("purchaseProductInfo", "r2", "{}").isEmpty())

        // Job 16, unpaid: a product the store doesn't list ends with the screen usable; a listed one is
        // cancelled; a second start while one runs is refused; consume ends it
        host.send("purchaseStart", "r3x", """{"productId": "no_such_product", "tokenId": "t-1"}""")
        // The unknown product leaves the portal screen showing.
        assertEquals("portal", host.screen())
        // Calling the bridge directly lets the refusal's exception reach the test; the stub posts
        // the first flow's result to the main looper, so that purchase is still running.
        val bridge = shadowOf(host.webView).getJavascriptInterface("slotcomnative") as JsMessageBridge
        bridge.message("purchaseStart", "r3", """{"productId": "coins_small", "tokenId": "t-1"}""")
        assertThrows(PurchaseInProgressException::class.java) {
            bridge.message("purchaseStart", "r4", """{"productId": "coins_small", "tokenId": "t-1"}""")
        }
        // Runs the queued USER_CANCELED result, which answers purchaseValidate as CANCELLED with
        // no receipt.
        host.settle()
        assertEquals(2, host.answers("purchaseStart").size)
        assertTrue(host.answers("purchaseValidate").single().endsWith(
            """'{"purchaseStatus":"CANCELLED","tokenId":"t-1","receipt":null,"transactionId":null}');"""))
        // After a cancelled flow, consume finds no pending purchase, as the log shows.
        host.send("purchaseConsume", "r5")
        assertTrue("pendingPurchase null" in logs("ScPurchaseService"))

        // Paid (marked by this test): the store makes the purchase from the flow; authorised, then
        // consumed and tracked as a first purchase
        AppsFlyerLib.getInstance().setDebugLog(true)
        // The stub clears this flag when the next flow starts, so only that flow is paid.
        BillingClient.nextFlowPaid = true
        host.send("purchaseStart", "r6", """{"productId": "coins_small", "tokenId": "t-2"}""")
        // The stub's paid flow adds the purchase it made to the owned list.
        val paid = BillingClient.ownedPurchases.single()
        assertEquals(listOf("coins_small"), paid.products)
        // The receipt is the purchase's description with single quotes escaped, and transactionId
        // is the purchase token.
        assertTrue(host.answers("purchaseValidate").last().endsWith("""'{"purchaseStatus":"AUTHORISED","tokenId":"t-2",""" +
            """"receipt":"{ OrderId : \\u0027${paid.orderId}\\u0027, PackageName : \\u0027io.torbemex.slotcom\\u0027, ProductId : \\u0027coins_small\\u0027, PurchaseTime : null, PurchaseState : 1 , PurchaseToken: \\u0027${paid.purchaseToken}\\u0027, DeveloperPayload: \\u0027\\u0027 }","transactionId":"${paid.purchaseToken}"}');"""))
        host.send("purchaseConsume", "r7")
        host.settle(1500)
        // Once settled, the stub's consume has removed the purchase from the owned list.
        assertTrue(BillingClient.ownedPurchases.isEmpty())
        val events = logs("FirebaseAnalytics")
        // EUR and 1.99 come from coins_small in the listing, as in the product info above.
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
        // Three purchase events (the paid flow, tok2 and tok3), yet ps_first_purchase only once.
        assertEquals(3, logs("FirebaseAnalytics").count { it.startsWith("logEvent purchase ") })
        assertEquals(1, logs("FirebaseAnalytics").count { it.startsWith("logEvent ps_first_purchase ") })
        // An owned purchase that is pending, or already acknowledged, is left alone with the screen usable
        for (left in listOf(purchase("tok4", "u1", state = 4), purchase("tok4", "u1", acknowledged = true))) {
            BillingClient.ownedPurchases.apply { clear(); add(left) }
            host.send("currentUser", "r11", """{"userId": "u1"}""")
            assertEquals("portal", host.screen())
        }
        // tok4 is left owned, unacknowledged, for the last step.
        BillingClient.ownedPurchases.apply { clear(); add(purchase("tok4", "u1")) }
        host.send("currentUser", "r12", """{"userId": "u1"}""")

        // A consume that finds billing disconnected sends the user home and keeps the purchase
        val home = mutableListOf<String>()
        ServiceLocator.getEventBus.subscribe(EventType.GO_HOME) { topic, _ -> home.add(topic) }
        // The stub answers a consume with SERVICE_DISCONNECTED only while isReady is false, as
        // endConnection leaves it; the test expects tearing down the main screen to reach that.
        host.main.pause().stop().destroy()
        // With the main screen gone, the consume is posted straight on the event bus, with empty
        // params.
        ServiceLocator.getEventBus.post(PortalMessage.M_PURCHASE_CONSUME, mapOf("params" to emptyMap<String, Any>()))
        host.settle(1000)
        // Exactly one GO_HOME, and tok4 is not consumed.
        assertEquals(listOf("EventType.GO_HOME"), home)
        assertEquals(1, BillingClient.ownedPurchases.size)
    }
}
