/*
 * Mutable holder pairing a net amount with an amount and optional currency.
 */
package io.torbemex.slotcom.features.purchase.model

class NetPaymentResponse {
    var netAmount: Double = 0.0
    var amount: Double = 0.0
    var currency: String? = null
}
