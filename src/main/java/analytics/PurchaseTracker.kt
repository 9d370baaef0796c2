/*
 * Reports a purchase, and a first purchase, from PurchaseData to tracking.
 */
package analytics

import io.torbemex.slotcom.features.purchase.model.PurchaseData

interface PurchaseTracker {
    fun trackPurchase(purchaseData: PurchaseData)

    fun trackFirstPurchase(purchaseData: PurchaseData)
}
