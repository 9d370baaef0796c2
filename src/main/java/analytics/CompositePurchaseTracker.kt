/*
 * Fans purchase tracking out to the Firebase and AppsFlyer trackers, in that fixed order. It adds
 * first-purchase tracking on top of the normal tracking when the purchase data flags it.
 */
package analytics

import app.core.ActivityAwareService
import io.torbemex.slotcom.features.purchase.model.PurchaseData

class CompositePurchaseTracker(
    firebaseService: FirebaseAnalyticsManager,
    appsFlyerService: AppsFlyerTracker,
) : PurchaseTracker, ActivityAwareService {
    private val trackers: List<PurchaseTracker> = listOf(firebaseService, appsFlyerService)

    override fun trackPurchase(purchaseData: PurchaseData) {
        trackers.forEach { it.trackPurchase(purchaseData) }
        // A first purchase reaches each tracker twice: once as a normal purchase above and once
        // through trackFirstPurchase.
        if (purchaseData.isFirstPurchase) {
            trackFirstPurchase(purchaseData)
        }
    }

    override fun trackFirstPurchase(purchaseData: PurchaseData) {
        trackers.forEach { it.trackFirstPurchase(purchaseData) }
    }
}
