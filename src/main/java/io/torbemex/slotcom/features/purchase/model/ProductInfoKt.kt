/*
 * Maps billing ProductDetails to ProductInfo, taking price text and currency from its one-time
 * purchase offer.
 */
@file:JvmName("ProductInfoKt")

package io.torbemex.slotcom.features.purchase.model

import purchase.billing.toAmountOrNull
import com.android.billingclient.api.ProductDetails

fun toProductInfo(productDetails: ProductDetails): ProductInfo {
  // Without a one-time offer both become empty strings; a null amount becomes price 0.0.
  return ProductInfo(
    productId = productDetails.productId,
    title = productDetails.title,
    description = productDetails.description,
    formattedPrice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty(),
    price = productDetails.toAmountOrNull() ?: 0.0,
    currency = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
  )
}
