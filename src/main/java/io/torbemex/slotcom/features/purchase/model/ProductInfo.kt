/*
 * Immutable product description carrying both display price text and numeric price.
 */
package io.torbemex.slotcom.features.purchase.model

class ProductInfo(
    val productId: String,
    val title: String,
    val description: String,
    val formattedPrice: String,
    val price: Double,
    val currency: String,
)
