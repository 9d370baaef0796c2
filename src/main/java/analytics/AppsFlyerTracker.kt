/*
 * Sends purchases and custom events to AppsFlyer, and sets the library up once the application is
 * ready. onApplicationReady configures and starts the library, then subscribes to user changes and
 * to portal log-event messages. Purchases arrive through the PurchaseTracker methods, which
 * CompositePurchaseTracker forwards to this class. Every call goes through AppsFlyerLib's shared
 * instance, so settings made at startup, such as the customer user id, apply to all later events.
 */
package analytics

import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import com.onesignal.OneSignal as PushSdk
import app.user.UserEvent
import com.onesignal.common.toMap
import io.torbemex.slotcom.SlotcomApplication
import io.torbemex.slotcom.features.purchase.model.PurchaseData
import org.json.JSONObject

class AppsFlyerTracker(
    private val notificationCenter: NotificationCenter,
) : PurchaseTracker, ActivityAwareService {
    override fun trackPurchase(purchaseData: PurchaseData) {
        val publicKey =
            "YOUR_PLAY_LICENSE_PUBLIC_KEY"
        // The library checks the purchase's signature and original JSON against the public key
        // before it logs the purchase. Revenue is passed as text, so 4.99 becomes "4.99", and no
        // extra event parameters are attached.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
            context,
            publicKey,
            purchaseData.purchase.signature,
            purchaseData.purchase.originalJson,
            purchaseData.revenue.toString(),
            purchaseData.currency,
            null
        )
    }

    override fun trackFirstPurchase(purchaseData: PurchaseData) {
        // af_revenue and af_currency are AppsFlyer's reserved revenue keys, so this custom event
        // carries revenue of its own.
        val parameters = HashMap<String, Any>()
        parameters["af_revenue"] = purchaseData.revenue
        parameters["af_currency"] = purchaseData.currency
        logEvent("ps_first_purchase", parameters)
    }

    override fun onApplicationReady(application: SlotcomApplication) {
        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.setDebugLog(false)
        appsFlyer.init("YOUR_APPSFLYER_DEV_KEY", null, context)
        appsFlyer.enableTCFDataCollection(true)
        // The push subscription token is registered for uninstall measurement before start sends
        // the launch request.
        appsFlyer.updateServerUninstallToken(
            context,
            PushSdk.getUser().pushSubscription.token
        )
        appsFlyer.start(context, "YOUR_APPSFLYER_DEV_KEY", object : AppsFlyerRequestListener {
            override fun onSuccess() {
                Logger.debug(TAG, "AppsFlyerLib Launch sent successfully, got 200 response code from server")
            }

            override fun onError(errorCode: Int, errorDesc: String) {
                Logger.error(TAG) {
                    """
                         AppsFlyerLib Launch failed to be sent:
                         Error code: $errorCode
                         Error description: $errorDesc
                         """.trimIndent()
                }
            }
        })
        notificationCenter.subscribe(event = UserEvent.USER_SET, listener = CustomerIdUpdater)
        notificationCenter.subscribeWithAck(PortalMessage.M_APPS_FLYER_LOG_EVENT) { message ->
            val eventName = message["name"] as? String ?: return@subscribeWithAck
            val eventParams = (message["parameters"] as? JSONObject)?.toMap()
                ?: message["parameters"] as? Map<String, Any?> ?: return@subscribeWithAck
            logEvent(eventName, eventParams)
        }
    }

    fun logEvent(name: String?, map: Map<String, Any?>?) {
        // Outcomes go to the shared no-op listener, so a failed event is not reported anywhere.
        AppsFlyerLib.getInstance().logEvent(context, name, map, noOpListener)
    }

    /**
     * Implements the listener function type directly, so one stateless instance can be passed to
     * subscribe. Events without a string currentUserId leave the customer id unchanged.
     */
    private object CustomerIdUpdater: (String, Map<String, Any?>) -> Unit {
        override fun invoke(event: String, data: Map<String, Any?>) {
            val userId = data["currentUserId"] as? String ?: return
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
        }
    }

    class NoOpRequestListener : AppsFlyerRequestListener {
        override fun onSuccess() {
        }

        override fun onError(errorCode: Int, errorDesc: String) {
        }
    }

    private class LoggingRequestListener : AppsFlyerRequestListener {
        override fun onSuccess() {
            Logger.debug(TAG, "Event sent successfully")
        }

        override fun onError(errorCode: Int, errorDesc: String) {
            Logger.error(TAG) {
                """
                Event failed to be sent:
                Error code: $errorCode
                Error description: $errorDesc
                """.trimIndent()
            }
        }
    }

    /**
     * Listeners are created once and reused for every call.
     */
    companion object {
        private const val TAG = "ScAppsFlyerService"
        private val loggingListener = LoggingRequestListener()
        private val noOpListener = NoOpRequestListener()
    }
}
