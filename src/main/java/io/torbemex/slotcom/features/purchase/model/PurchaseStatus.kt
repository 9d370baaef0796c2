/*
 * Purchase outcome where every state other than AUTHORISED counts as not authorised.
 */
package io.torbemex.slotcom.features.purchase.model

enum class PurchaseStatus {
    CANCELLED,
    ERROR,
    AUTHORISED;

    val isNotAuthorised: Boolean
        get() = this != AUTHORISED
}
