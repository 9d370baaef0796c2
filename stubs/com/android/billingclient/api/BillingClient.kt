// Stand-in for Google Play Billing (no Play Store here; billing services are not rebuilt): only the
// members the app calls, with the real API's response codes. It connects, answers product details
// from the store's listing (listing.json beside this file) and answers unpaid: a billing flow ends
// USER_CANCELED and nothing is owned, unless a test's own call marks the next flow paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun build() = BillingClient(listener!!)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    /** A paid flow makes the purchase as the store does: from the flow's product and ids, owned until consumed. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = nextFlowPaid
        nextFlowPaid = false
        mainHandler.post {
            if (!paid) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                val purchase = JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.packageName)
                    .put("productIds", JSONArray(params.productDetailsParamsList.map { it.productDetails.productId }))
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId)
                    .let { Purchase(it.toString(), "") }
                ownedPurchases.add(purchase)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        val found = listing.filter { it.productId in ids }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = ownedPurchases.toList()
        mainHandler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    /** Consuming ends ownership; a token that isn't owned answers ITEM_NOT_OWNED. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = ownedPurchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        val code = when {
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            purchase != null && ownedPurchases.remove(purchase) -> BillingResponseCode.OK
            else -> BillingResponseCode.ITEM_NOT_OWNED
        }
        mainHandler.post { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    companion object {
        private val listing: List<ProductDetails> by lazy {
            val text = BillingClient::class.java.getResourceAsStream("listing.json")!!.bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            (0 until array.length()).map { ProductDetails(array.getJSONObject(it)) }
        }

        /** What this device's account owns; a test may hand it a purchase left unconsumed. */
        val ownedPurchases = CopyOnWriteArrayList<Purchase>()

        /** Test hook: the next billing flow is paid; by default a flow is not paid. */
        @Volatile
        var nextFlowPaid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
