// Stand-in for Play Billing's product details (no Play Store here; billing services are not
// rebuilt), read from one entry of the store's listing.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("productId")
    val productType: String = json.getString("type")
    val title: String = json.getString("title")
    val description: String = json.getString("description")
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        json.optJSONArray("subscriptionOfferDetails")?.let { offers ->
            (0 until offers.length()).map { SubscriptionOfferDetails(offers.getJSONObject(it)) }
        }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    /**
     * Only the offer token is read here, whereas Play Billing's subscription offer details also
     * give the base plan id, offer id, offer tags and pricing phases.
     */
    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        val offerToken: String = json.getString("offerToken")
    }
}
