/*
 * Connects the Firebase Analytics and Remote Config SDKs at startup and forwards app and portal
 * events into analytics. onApplicationCreate must run first, because it assigns the lateinit SDK
 * handles that the other methods read. It also starts the remote config fetch and registers
 * notification-center handlers for the user id, terms acceptance and portal requests that set user
 * properties or log events. logEvent and both purchase-tracking methods pass through
 * logEventWithBundle to the same analytics instance.
 */
package analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import app.core.ActivityAwareService
import app.core.NotificationCenter
import app.portal.EventType
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import app.user.UserEvent
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.onesignal.common.JSONUtils
import io.torbemex.slotcom.R
import io.torbemex.slotcom.SlotcomApplication
import io.torbemex.slotcom.features.purchase.model.PurchaseData
import org.json.JSONObject

class FirebaseAnalyticsManager(
    private val notificationCenter: NotificationCenter
) : PurchaseTracker, ActivityAwareService {
    
    /**
     * Assigned in onApplicationCreate; as a lateinit property, any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    // FIREBASE REMOTE CONFIG: a task that will be completed when the remote config
    // has been fetched from the server and activated.
    lateinit var configActivationStatus: Task<Boolean>

    // Firebase remote config
    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    override fun onApplicationCreate(application: SlotcomApplication) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            // FIREBASE REMOTE CONFIG: interval to fetch remote config from server. Default is 12 hours.
            .setMinimumFetchIntervalInSeconds(ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS)
            .build()
        
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // Initialize remote config default values from XML file
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Callers can wait on this task before reading fetched values; its Boolean result comes
        // from fetchAndActivate.
        configActivationStatus = firebaseRemoteConfig.fetchAndActivate()

        notificationCenter.subscribe(UserEvent.USER_SET) { _, data ->
            val userId = data["currentUserId"] as? String ?: return@subscribe
            firebaseAnalytics.setUserId(userId)
        }

        notificationCenter.subscribe(EventType.TOS_ACCEPTED) { _, _ ->
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        }

        notificationCenter.subscribeWithAck(
            PortalMessage.M_ANALYTICS_SET_USER_PROPERTY
        ) { params ->
            val name = params["name"] as? String ?: return@subscribeWithAck
            val value = params["value"] as? String ?: return@subscribeWithAck
            firebaseAnalytics.setUserProperty(name, value)
        }
        
        notificationCenter.subscribeWithAck(
            PortalMessage.M_ANALYTICS_LOG_EVENT
        ) { params ->
            val name = params["name"] as? String ?: return@subscribeWithAck
            val eventParamsData = params["parameters"]
            // Event parameters may arrive either as a JSON object or as a map
            val eventParams = (eventParamsData as? JSONObject)?.let {
                JSONUtils.toMap(it)
            } ?: (eventParamsData as? Map<String, Any?>) ?: return@subscribeWithAck
            
            // Each map entry becomes a key-value pair spread into bundleOf. For example, {"level":
            // 3} yields a bundle holding "level" = 3.
            firebaseAnalytics.logEvent(name, bundleOf(*eventParams.toList().toTypedArray()))
        }
    }

    fun logEvent(eventName: String?) {
        logEventWithBundle(eventName, null)
    }

    fun logEventWithBundle(eventName: String?, bundle: Bundle?) {
        // A null eventName throws NullPointerException at the !! check, while a null bundle logs
        // the event with no parameters.
        firebaseAnalytics.logEvent(eventName!!, bundle)
    }

    override fun trackPurchase(purchaseData: PurchaseData) {
        // Logs the standard purchase event, with purchaseData.revenue as its value and
        // purchaseData.currency as its currency.
        logEventWithBundle(
            /* eventName */ FirebaseAnalytics.Event.PURCHASE,
            /* bundle */ Bundle().apply {
                putString(FirebaseAnalytics.Param.CURRENCY, purchaseData.currency)
                putDouble(FirebaseAnalytics.Param.VALUE, purchaseData.revenue)
            }
        )
    }

    override fun trackFirstPurchase(purchaseData: PurchaseData) {
        // Logs the same currency and value parameters as trackPurchase, under a custom event name.
        logEventWithBundle(
            /* eventName */ "ps_first_purchase",
            /* bundle */ Bundle().apply {
                putString(FirebaseAnalytics.Param.CURRENCY, purchaseData.currency)
                putDouble(FirebaseAnalytics.Param.VALUE, purchaseData.revenue)
            }
        )
    }
}
