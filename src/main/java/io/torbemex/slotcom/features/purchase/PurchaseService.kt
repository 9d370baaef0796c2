/*
 * Runs one-time in-app purchases through the Play Billing client and reports their outcome to the
 * web portal over WebBridge. The portal messages subscribed in onApplicationCreate start a
 * purchase, ask for product info or request consumption. startPurchase queries product details and
 * launches the billing flow; the result comes back through onPurchasesUpdated into handlePurchase
 * and sendPurchaseStatus, which sends M_PURCHASE_VALIDATE, and a later M_PURCHASE_CONSUME consumes
 * the stored pendingPurchase, then verifies and tracks it. The purchaseInProcess flag and the
 * cached purchasing token are shared across these steps; onPurchaseFinished resets both and
 * usually re-queries owned purchases. onActivityCreated has to run before any billing call, as it
 * creates the billing client.
 */
package io.torbemex.slotcom.features.purchase

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import analytics.CompositePurchaseTracker
import analytics.FirebaseAnalyticsManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import purchase.billing.PurchaseInProgressException
import purchase.billing.PurchaseVerifier
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import app.core.PortalCache
import io.torbemex.slotcom.FullscreenActivity
import io.torbemex.slotcom.SlotcomApplication
import io.torbemex.slotcom.features.purchase.model.PurchaseData
import io.torbemex.slotcom.features.purchase.model.PurchaseStatus
import io.torbemex.slotcom.features.purchase.model.toProductInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.portal.EventType
import app.portal.PortalMessage
import app.portal.WebBridge
import app.portal.subscribeWithAck
import app.portal.subscribeWithResponse
import app.user.CurrentUserService
import app.user.UserEvent

class PurchaseService(
    private  val firebaseService: FirebaseAnalyticsManager,
    private val analyticsService: CompositePurchaseTracker,
    private val currentUserService: CurrentUserService,
    private val portalInterface: WebBridge,
    private val notificationCenter: NotificationCenter,
) : PurchasesUpdatedListener, BillingClientStateListener, DefaultLifecycleObserver,
    ActivityAwareService {

    companion object {
        private const val TAG = "ScPurchaseService"
        /**
         * Key under which PortalCache keeps the portal token of the purchase being launched:
         * written in launchPurchaseFlow, read as a fallback in sendPurchaseStatus and cleared in
         * onPurchaseFinished.
         */
        private const val PREF_PURCHASING_TOKEN = "lastPurchasingToken"
    }

    /**
     * Created in onActivityCreated; queryPendingPurchases and endBillingConnection check
     * isInitialized first, while the other billing calls assume it is set.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The purchase whose status was last sent to the portal, stored by sendPurchaseStatus until
     * consumePendingPurchase consumes and clears it.
     */
    private  var pendingPurchase: Purchase? = null
    /**
     * Milliseconds to wait before the next reconnect; doubled after each scheduled attempt and
     * reset to 1000 on a successful setup, so three failures in a row wait 1000, 2000 and 4000 ms
     * and leave 8000.
     */
    private var retryDelay = 1000L

    /**
     * Keeps purchases to one at a time: set by startPurchase and startPurchaseProcess, cleared by
     * onPurchaseFinished and the error paths, and checked by startPurchase (which throws) and
     * queryPendingPurchases (which waits).
     */
    private var purchaseInProcess = false

    /**
     * Each call builds a new billing client bound to this activity with pending one-time purchases
     * enabled, and registers for the activity's lifecycle so onResume and onDestroy below are
     * called.
     */
    override fun onActivityCreated(activity: FullscreenActivity) {
        billingClient =
            BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()

        billingClient.startConnection(this)
        activity.lifecycle.addObserver(this)

    }

    /**
     * OK resets the backoff; BILLING_UNAVAILABLE is only logged and never retried; any other code
     * schedules a reconnect.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Logger.debug(TAG) { "(onBillingSetupFinished) response Code: ${billingResult.responseCode}" }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> retryDelay = 1000L
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> Logger.error(
                TAG,
                "(onBillingSetupFinished) Billing is not available on this device"
            )

            else -> scheduleReconnect()
        }
    }

    //Listener Method
    override fun onBillingServiceDisconnected() {
        Logger.debug(TAG, "Billing service disconnected.")
        scheduleReconnect()
    }

    /**
     * Posts the reconnect on the main thread after the current delay, then doubles the delay; the
     * attempt reports back through onBillingSetupFinished, which either resets the delay or calls
     * here again.
     */
    private fun scheduleReconnect() {
        Handler(Looper.getMainLooper()).postDelayed({
            billingClient.startConnection(this@PurchaseService)

        }, retryDelay)
        retryDelay *= 2 // Exponential Backoff
    }

    // Purchase Finished
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: MutableList<Purchase>?
    ) {
        // Only the first purchase of a successful update is handled; any others stay owned and can
        // be picked up later by queryPendingPurchases.
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.debug(TAG) { "onPurchasesUpdated responseCode: $responseCode $debugMessage" }
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (!list.isNullOrEmpty()) {
                    handlePurchase(list[0])
                }

            }


            // A cancel sends CANCELLED with no purchase or transaction id; this branch does not
            // call onPurchaseFinished, so purchaseInProcess and the loading state stay as they
            // were.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.warn(TAG, "onPurchasesUpdated: User canceled the purchase")
                firebaseService.logEvent("ps_purchase_canceled")
                sendPurchaseStatus(null, PurchaseStatus.CANCELLED, null)

            }

            // Each failure code from here on ends the process through onPurchaseFinished, which
            // also re-queries owned purchases.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Logger.warn(TAG, "onPurchaseUpdated: The service is not available")
                onPurchaseFinished()
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.warn(TAG, "onPurchaseUpdated: The billing is not available")
                onPurchaseFinished()
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Logger.warn(TAG, "onPurchaseUpdated: The selected item is not available")
                onPurchaseFinished()
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.error(
                    TAG,
                    "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                )
                onPurchaseFinished()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.warn(
                    TAG,
                    "onPurchasesUpdated: The user already owns this item"
                )
                onPurchaseFinished()
            }

            else -> {
                onPurchaseFinished()
            }
        }
    }


    /**
     * Called from both the billing listener and queryPendingPurchases; the process is marked as
     * started before the state is examined, so further queries wait while the status is with the
     * portal. Any state other than PURCHASED or PENDING, such as UNSPECIFIED_STATE, maps to ERROR.
     */
    private fun handlePurchase(purchase: Purchase?) {
        purchase ?: return
        startPurchaseProcess()
        // Pending purchases are left alone; acknowledged ones produce no status. Both end the
        // process here without another query pass, which would pick the same purchase again.
        val purchaseStatus = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> if (!purchase.isAcknowledged) PurchaseStatus.AUTHORISED else null
            Purchase.PurchaseState.PENDING -> return onPurchaseFinished(queryPending = false)
            else -> PurchaseStatus.ERROR
        }
        // After a status is sent the process stays open; it ends when the portal asks for
        // consumption, or in sendPurchaseStatus if sending throws.
        if (purchaseStatus != null) {
            sendPurchaseStatus(purchase, purchaseStatus, purchase.purchaseToken)
            val bundle = Bundle()
            bundle.putString("product", purchase.products[0])
            firebaseService.logEventWithBundle("ps_purchase_status_$purchaseStatus", bundle)
        } else {
            onPurchaseFinished(queryPending = false)
        }

    }


    /**
     * Consumes the stored purchase so the one-time product can be bought again, then verifies and
     * tracks it; with no stored purchase it only finishes the process. On OK, fetchProductDetails
     * receives the Purchase as an argument, so clearing the field afterwards does not affect the
     * asynchronous verification.
     */
    private suspend fun consumePendingPurchase() {
        if (pendingPurchase == null) {
            Logger.debug(
                TAG,
                "pendingPurchase null"
            )
            onPurchaseFinished()
            return
        }
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(pendingPurchase!!.purchaseToken)
            .build()
        Logger.debug(
            TAG,
            "Consuming purchase"
        )

        val result = billingClient.consumePurchase(consumeParams).billingResult
        val responseCode = result.responseCode

        // Any non-OK result logs an error event for the product.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.debug(
                TAG
            ) { "Consume response ko. responseCode: '${responseCode}' DebugMessage: '${result.debugMessage}'" }
            if (pendingPurchase != null) {
                firebaseService.logEventWithBundle("ps_purchase_error", Bundle().apply {
                    putString("product", pendingPurchase!!.products[0])
                })
            }
            // For these connection and service codes the method returns early: pendingPurchase
            // stays set and onPurchaseFinished is skipped, so the cached token, the loading state
            // and the re-query are left alone; only purchaseInProcess is reset before the app goes
            // home.
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED || responseCode == BillingClient.BillingResponseCode.ERROR || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                notificationCenter.post(EventType.GO_HOME)
                purchaseInProcess = false
                return
            }
        } else {
            Logger.debug(
                TAG
            ) { "Consume response ok: ${result.debugMessage}" }
            fetchProductDetails(pendingPurchase)
        }
        // Reached on OK and on non-OK codes outside that list; either way the stored purchase is
        // dropped and the process finishes with a re-query.
        if (pendingPurchase != null) {
            pendingPurchase = null
        }
        onPurchaseFinished()
    }

    /**
     * Looks up details for the purchase's first product, builds PurchaseData with the current user
     * and the first-buy flag, and hands it to PurchaseVerifier; only data passed back through the
     * verifier's callback reaches the analytics tracker. An empty details list skips both, and the
     * billing result is not checked.
     */
    private fun fetchProductDetails(purchase: Purchase?) {
        purchase ?: return
        val productId = purchase.products[0]
        val productDetailsQueryParams = QueryProductDetailsParams
            .newBuilder()
            .setProductList(
                listOf(
                    PurchaseVerifier.buildInAppParams(productId)
                )
            )
            .build()


        billingClient.queryProductDetailsAsync(
            productDetailsQueryParams
        ) { billingResult, productDetailsList ->
            if (productDetailsList.isNotEmpty()) {
                val productDetails = productDetailsList[0]
                // checkFirstBuy calls addBuy on the user data, so it runs once for each purchase
                // that got details.
                val purchaseFirstBuy = checkFirstBuy()
                val purchaseData =
                    PurchaseData(
                        currentUserService.userData,
                        purchase,
                        productDetails,
                        purchaseFirstBuy
                    )
                PurchaseVerifier.verifyPurchase(
                    purchaseData

                ) { verifiedPurchaseData ->
                    analyticsService.trackPurchase(verifiedPurchaseData)
                }
            }
        }
    }

    /**
     * The counter is read before addBuy, so a counter of 0 returns true; with no user data it
     * returns false and addBuy is not called.
     */
    private fun checkFirstBuy(): Boolean {
        val userData = currentUserService.userData
        var isFirstBuy = false
        if (userData != null) {
            isFirstBuy = (userData.getBuysCounter() == 0)
            userData.addBuy()
        }
        return isFirstBuy
    }

    /**
     * Sends the status to the portal for validation, or consumes directly when the branch below
     * does not apply. With no logged-in user nothing happens, not even storing pendingPurchase.
     * Callers in this class pass a non-null status, which the !! below relies on.
     */
    private fun sendPurchaseStatus(
        purchase: Purchase?,
        purchaseStatus: PurchaseStatus?,
        transactionId: String?

    ) {
        if (!currentUserService.isLoggedIn()) return
        if (purchase != null) {
            Logger.debug(
                TAG,
                "purchase not null, setting pendingPurchase"
            )
            pendingPurchase = purchase
        }
        // The profile id is set to the portal token at launch; if the purchase lacks it, for
        // example on a cancel where purchase is null, the token cached by launchPurchaseFlow is
        // used.
        var tokenId = purchase?.accountIdentifiers?.obfuscatedProfileId

        if (tokenId.isNullOrBlank()) {
            tokenId = PortalCache.read(this, PREF_PURCHASING_TOKEN)
        }
        // A null purchase never matches the current user, so for a cancel the branch depends on
        // isNotAuthorised alone.
        if (isPurchaseForCurrentUser(purchase) || purchaseStatus!!.isNotAuthorised) {

            Logger.debug(TAG, "sending IAPValidateMobilePayment")
            try {
                portalInterface.send(
                    PortalMessage.M_PURCHASE_VALIDATE,
                    mapOf(
                        "purchaseStatus" to purchaseStatus,
                        "tokenId" to tokenId,
                        "receipt" to PurchaseVerifier.describePurchase(purchase),
                        "transactionId" to transactionId

                    )
                )

            } catch (e: Exception) {
                // A failed send ends the process and goes home after 2 s; pendingPurchase stays
                // set and the cached token is not cleared.
                Logger.warn(
                    TAG,
                    "Exception error: ",
                    e
                )
                Handler(Looper.getMainLooper()).postDelayed({
                    notificationCenter.post(EventType.GO_HOME)
                }, 2000)
                purchaseInProcess = false
            }
        } else {
            // Authorised purchase of another account: consume it without validating
            CoroutineScope(Dispatchers.IO).launch {
                consumePendingPurchase()
            }
        }

    }

    /**
     * Common end of a purchase attempt: clears the cached token, the in-process flag and the
     * loading state. With queryPending, owned purchases are fetched again; because handlePurchase
     * restarts the process, leftovers are handled one after another, each finish triggering the
     * next query.
     */
    private fun onPurchaseFinished(queryPending: Boolean = true) {
        Logger.debug(
            TAG,
            "purchaseProcessFinished"
        )
        PortalCache.clear(this, PREF_PURCHASING_TOKEN)
        purchaseInProcess = false
        fullscreenController.setLoading(false)
        if (queryPending) queryPendingPurchases()
    }


    /**
     * Returns silently when billing is not ready or an id is blank, but throws when a purchase is
     * already running. The flag is set before the coroutine starts, so a second call arriving
     * meanwhile throws instead of launching a second flow.
     */
    fun startPurchase(productId: String?, tokenId: String?) {
        if (!billingClient.isReady) {
            return
        }
        if (purchaseInProcess) {
            throw PurchaseInProgressException()
        }
        if (productId.isNullOrBlank() || tokenId.isNullOrBlank()) {
            return
        }
        Logger.debug(TAG) { "****TOKEN ID: $tokenId" }
        purchaseInProcess = true
        CoroutineScope(Dispatchers.IO).launch {
            launchPurchaseFlow(productId, tokenId)
        }
    }

    /**
     * The outcome of the flow is not read here; it arrives later in onPurchasesUpdated.
     */
    private suspend fun launchPurchaseFlow(productId: String?, tokenId: String?) {
        Logger.debug(
            TAG,
            "Buy clicked."
        )

        if (productId.isNullOrBlank() || tokenId.isNullOrBlank()) {
            return
        }

        startPurchaseProcess()
        Logger.debug(
            TAG,
            "Launching purchase"
        )
        // Resolves to the private queryProductDetails below, which takes a list of ids, not to the
        // BillingClient extension of the same name that it calls.
        val productDetailsList = queryProductDetails(listOf(productId))
        if (productDetailsList.isNotEmpty()) {


            if (currentUserService.isLoggedIn()) {
                val productList = PurchaseVerifier.buildProductList(productDetailsList)
                // The account id and profile id come back on the purchase:
                // isPurchaseForCurrentUser matches the account id to this user, and
                // sendPurchaseStatus reads the profile id as the portal token.
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setObfuscatedAccountId(currentUserService.userId!!)
                    .setObfuscatedProfileId(tokenId)
                    .build()
                try {
                    // Cached before launching, so sendPurchaseStatus can still find the token when
                    // the result carries no profile id.
                    PortalCache.write(this, PREF_PURCHASING_TOKEN, tokenId)
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                } catch (e: Exception) {
                    Logger.error(
                        TAG,
                        "Error launching purchase flow.",
                        e
                    )
                    FirebaseCrashlytics.getInstance().recordException(e)
                    onPurchaseFinished()
                }

                return
            }
        }
        // A product the store doesn't list, or no logged-in user: nothing to buy
        onPurchaseFinished(queryPending = false)
    }

    /**
     * Connects the portal messages and the user event to this service; consume and product-info
     * requests run in coroutines on Dispatchers.IO, and startPurchase launches its own.
     */
    override fun onApplicationCreate(application: SlotcomApplication) {
        notificationCenter.subscribeWithAck(PortalMessage.M_PURCHASE_START) { params ->
            val productId = params["productId"] as? String ?: return@subscribeWithAck
            val tokenId = params["tokenId"] as? String ?: return@subscribeWithAck
            startPurchase(productId, tokenId)
        }

        notificationCenter.subscribeWithAck(PortalMessage.M_PURCHASE_CONSUME) {
            CoroutineScope(Dispatchers.IO).launch {
                consumePendingPurchase()
            }
        }

        notificationCenter.subscribeWithResponse(PortalMessage.M_PURCHASE_PRODUCT_INFO) { params, respond ->
            CoroutineScope(Dispatchers.IO).launch {
                // A missing or mistyped productsIds entry ends the coroutine without calling
                // respond.
                val productIds = params["productsIds"] as? List<String> ?: return@launch
                val productList = queryProductDetails(productIds).map { productDetails ->
                    toProductInfo(productDetails)
                }
                respond(mapOf("products" to productList))
            }

        }

        // queryPendingPurchases needs a logged-in user, so a newly set user is the point where
        // owned purchases can be picked up.
        notificationCenter.subscribe(UserEvent.USER_SET) { _, _ ->
            queryPendingPurchases()
        }
    }

    /**
     * Builds in-app params for each id and returns the details the store reports; a null list
     * becomes empty, so callers see unknown products and failed queries the same way.
     */
    private suspend fun queryProductDetails(productList: List<String>): List<ProductDetails> {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productList.map { productId ->

                    PurchaseVerifier.buildInAppParams(productId)
                }
            ).build()
        val productDetailsResult =
            billingClient.queryProductDetails(
                queryProductDetailsParams
            )

        return productDetailsResult.productDetailsList ?: emptyList()
    }


    /**
     * Runs only when the client exists and is ready, no purchase is running and a user is logged
     * in; otherwise it just logs the state. onPurchaseFinished, USER_SET and onResume call it, so
     * a blocked query runs again at one of those points.
     */
    private fun queryPendingPurchases() {
        if (!this::billingClient.isInitialized || !billingClient.isReady || purchaseInProcess || !currentUserService.isLoggedIn()) {
            Logger.debug(
                TAG
            ) {
                "queryPendingPurchases Waiting billingClient: '${if (this::billingClient.isInitialized) billingClient.isReady else "null"}', purchaseInProcess: '${purchaseInProcess}', currentUserSet: '${
                    currentUserService.isLoggedIn()
                }'"


            }
            return
        }
        Logger.debug(
            TAG,
            "queryPendingPurchases Starting"
        )
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { _, list ->
            if (list.isNotEmpty()) {
                Logger.debug(
                    TAG,
                    "Pending purchases detected, processing..."
                )
                // Only the first owned purchase is taken; since handlePurchase sets
                // purchaseInProcess, the next one is reached when this one finishes and queries
                // again.
                handlePurchase(list[0])
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        queryPendingPurchases()
    }


    /**
     * onPurchaseFinished undoes both settings.
     */
    private fun startPurchaseProcess() {
        purchaseInProcess = true
        fullscreenController.setLoading(true)
    }

    /**
     * Returns false for a null purchase or missing account identifiers; otherwise true only when
     * the obfuscated account id equals the current userId.
     */
    private fun isPurchaseForCurrentUser(purchase: Purchase?): Boolean {
        return purchase?.accountIdentifiers != null && (purchase.accountIdentifiers!!
            .obfuscatedAccountId == currentUserService.userId)
    }


    /**
     * A new connection is made only by the next onActivityCreated.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        endBillingConnection()
    }

    private fun endBillingConnection() {
        if (this::billingClient.isInitialized)
            billingClient.endConnection()
    }

}
