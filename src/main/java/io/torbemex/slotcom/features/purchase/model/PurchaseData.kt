/*
 * Records a purchase with the price, currency and buyer country fixed from its product details at
 * construction.
 */
package io.torbemex.slotcom.features.purchase.model

import purchase.billing.toAmount
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import io.torbemex.slotcom.features.user.ScUserData

class PurchaseData(
    data: ScUserData?,
    val purchase: Purchase,
    productDetails: ProductDetails,
    val isFirstPurchase: Boolean,
) {
    val originalPrice: Double
    val currency: String
    /**
     * Starts equal to originalPrice but stays writable so later code can adjust it.
     */
    var revenue: Double
    val country: String

    companion object {
        const val DEFAULT_COUNTRY = "ES"
    }

    init {
        // Throws when the product lacks a one-time offer, so only such products may be passed.
        val offer = productDetails.oneTimePurchaseOfferDetails!!
        this.originalPrice = offer.toAmount()
        this.currency = offer.priceCurrencyCode
        this.revenue = originalPrice
        // Null user data or geo-IP code falls back to ES.
        this.country = data?.geoIpCountryCode ?: DEFAULT_COUNTRY
    }
}
