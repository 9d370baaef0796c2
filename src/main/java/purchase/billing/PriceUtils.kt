/*
 * Converts one-time product prices from micros to units, so 1990000 becomes 1.99; the result is
 * null without a one-time offer.
 */
package purchase.billing

import com.android.billingclient.api.ProductDetails

fun ProductDetails.OneTimePurchaseOfferDetails.toAmount(): Double {
    return priceAmountMicros.toDouble() / 1000000
}

fun ProductDetails.toAmountOrNull(): Double? {
    return oneTimePurchaseOfferDetails?.toAmount()
}
