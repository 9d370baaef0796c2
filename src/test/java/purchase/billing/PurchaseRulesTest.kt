/*
 * Checks the purchase helpers without a host: the text describing a purchase, product info from
 * store details, and the country, currency and prices of purchase data.
 */
package purchase.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.torbemex.slotcom.features.purchase.model.PurchaseData
import io.torbemex.slotcom.features.purchase.model.toProductInfo
import io.torbemex.slotcom.features.user.ScUserData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    /**
     * A one-time product: 4,990,000 price micros are 4.99 USD.
     */
    private val coins = ProductDetails(JSONObject("""{"productId": "coins", "type": "inapp", "title": "Coins", "description": "Some coins",
        "oneTimePurchaseOfferDetails": {"formattedPrice": "$4.99", "priceAmountMicros": 4990000, "priceCurrencyCode": "USD"}}"""))

    @Test
    fun purchaseDescriptionProductInfoAndCountry() {
        // Raw purchaseState 4 is described as state 2, ProductId is the first of productIds, the
        // missing time prints null and the payload empty.
        val open = Purchase("""{"orderId": "GPA.1", "packageName": "p", "productIds": ["coins", "gems"], "purchaseState": 4, "purchaseToken": "tok", "acknowledged": false}""", "s")
        assertEquals(
            "{ OrderId : 'GPA.1', PackageName : 'p', ProductId : 'coins', PurchaseTime : null, PurchaseState : 2 , PurchaseToken: 'tok', DeveloperPayload: '' }",
            PurchaseVerifier.describePurchase(open)
        )
        // A purchase lacking orderId and already acknowledged describes as null, as does no
        // purchase.
        assertNull(PurchaseVerifier.describePurchase(Purchase("""{"productId": "coins", "purchaseToken": "tok", "acknowledged": true}""", "s")))
        assertNull(PurchaseVerifier.describePurchase(null))

        val subscription = ProductDetails(JSONObject("""{"productId": "vip", "type": "subs", "title": "VIP", "description": "Monthly",
            "subscriptionOfferDetails": [{"offerToken": "offer-1"}]}"""))
        val info = toProductInfo(subscription)
        // A subscription has no one-time offer, so price text and currency are empty and price is
        // 0.0.
        assertEquals(listOf("vip", "VIP", "Monthly", "", 0.0, ""), listOf(info.productId, info.title, info.description, info.formattedPrice, info.price, info.currency))
        assertEquals(4.99, toProductInfo(coins).price, 0.0)

        // Without a user, or with one lacking geoIpCountryCode, country is ES.
        assertEquals("ES", PurchaseData(null, open, coins, true).country)
        assertEquals("ES", PurchaseData(ScUserData(), open, coins, true).country)
        val french = ScUserData().apply { geoIpCountryCode = "FR" }
        val data = PurchaseData(french, open, coins, false)
        // The user's country wins; currency and both prices come from the product details.
        assertEquals(listOf("FR", "USD", 4.99, 4.99), listOf(data.country, data.currency, data.originalPrice, data.revenue))
    }
}
