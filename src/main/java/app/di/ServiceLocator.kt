/*
 * Builds the app's services lazily from one another and sends application and activity lifecycle
 * events to a fixed list of them. Each service property builds its collaborators by reading other
 * properties, so first access builds the whole dependency chain and later reads return the same
 * instances. Most services share the eagerly created NotificationCenter bus. initialize sends
 * onApplicationCreate and then onApplicationReady once; onActivityCreated and onNewIntent forward
 * each event to every observer.
 */
package app.di

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.ads.AppReviewService
import app.ads.NotificationService
import app.ads.RewardedVideoAdsService
import analytics.AppsFlyerTracker
import analytics.CompositePurchaseTracker
import analytics.FirebaseAnalyticsManager
import app.consent.DeepLinkService
import app.consent.FacebookService
import app.consent.RequestPermissionService
import app.portal.PortalController
import app.portal.PortalUrlResolver
import app.portal.WebBridge
import purchase.billing.NetPaymentApi
import app.user.CurrentUserService
import app.core.ActivityAwareService
import app.core.NotificationCenter
import io.torbemex.slotcom.FullscreenActivity
import io.torbemex.slotcom.SlotcomApplication
import io.torbemex.slotcom.features.portal.WebViewService
import io.torbemex.slotcom.features.purchase.PurchaseService
import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Hand-wired service locator.
 */
object ServiceLocator {
    /**
     * Read without the lock for the fast path in initialize and written only inside it.
     */
    private var initialized = false

    /**
     * Built on first access, which is the first read of getNetPaymentApi.
     */
    private val getApiClient: Retrofit by lazy {
        // Retrofit requires a base URL ending in a slash; Gson converts request and response
        // bodies.
        Retrofit.Builder()
            .baseUrl("https://api.game-portal.example/payments/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Created eagerly with the object rather than lazily, so every service receives this one
     * instance.
     */
    val getEventBus = NotificationCenter()
    /**
     * List order is the delivery order for every lifecycle callback, and reading it builds all
     * fourteen services; WebBridge is built as a dependency but gets no callbacks from here.
     */
    private val getLifecycleObservers: List<ActivityAwareService> by lazy {
        listOf(getCurrentUserService, getFirebaseAnalyticsManager, getAppReviewService, getDeepLinkService,
            getPortalUrlResolver, getNotificationService, getAppsFlyerTracker, getRewardedVideoAdsService,
            getPurchaseService, getFacebookService, getWebViewService, getPortalController,
            getPurchaseTracker, getRequestPermissionService)
    }

    /**
     * Assigned outside this object; reading it before assignment throws
     * UninitializedPropertyAccessException, as does activityProvider.
     */
    lateinit var contextProvider: () -> Context?
    val getNetPaymentApi: NetPaymentApi by lazy { getApiClient.create(NetPaymentApi::class.java) }
    lateinit var activityProvider: () -> Activity?

    val getRequestPermissionService: RequestPermissionService by lazy {
        RequestPermissionService(
            getNotificationService, getEventBus
        )
    }

    val getCurrentUserService: CurrentUserService by lazy {
        CurrentUserService(getEventBus)
    }

    val getDeepLinkService: DeepLinkService by lazy { DeepLinkService() }
    /**
     * Wraps the same Firebase and AppsFlyer instances that also receive lifecycle events directly.
     */
    val getPurchaseTracker: CompositePurchaseTracker by lazy {
        CompositePurchaseTracker(
            getFirebaseAnalyticsManager, getAppsFlyerTracker
        )
    }

    val getAppsFlyerTracker: AppsFlyerTracker by lazy {
        AppsFlyerTracker(getEventBus)
    }

    val getFacebookService: FacebookService by lazy {
        FacebookService(getEventBus)
    }

    val getWebViewService: WebViewService by lazy {
        WebViewService(
            getFirebaseAnalyticsManager,
            getDeepLinkService,
            getPortalUrlResolver,
            getEventBus
        )
    }

    val getFirebaseAnalyticsManager: FirebaseAnalyticsManager by lazy {
        FirebaseAnalyticsManager(getEventBus)
    }

    val getPortalUrlResolver: PortalUrlResolver by lazy {
        PortalUrlResolver(
            getFirebaseAnalyticsManager, getDeepLinkService
        )
    }

    val getNotificationService: NotificationService by lazy {
        NotificationService(
            getDeepLinkService, getEventBus
        )
    }

    /**
     * One bridge, and so one WebViewService, is shared by PortalController, PurchaseService and
     * RewardedVideoAdsService.
     */
    val getWebBridge: WebBridge by lazy {
        WebBridge(getWebViewService)
    }

    val getPortalController: PortalController by lazy {
        PortalController(getWebBridge, getEventBus)
    }

    val getPurchaseService: PurchaseService by lazy {
        PurchaseService(
            getFirebaseAnalyticsManager,
            getPurchaseTracker,
            getCurrentUserService,
            getWebBridge,
            getEventBus
        )
    }

    val getRewardedVideoAdsService: RewardedVideoAdsService by lazy {
        RewardedVideoAdsService(
            getWebBridge,
            getEventBus,
            getRequestPermissionService,
            getCurrentUserService
        )
    }

    val getAppReviewService: AppReviewService by lazy {
        AppReviewService(getEventBus)
    }

    /**
     * The flag is set before the callbacks run, so a callback that re-enters initialize on the
     * same thread returns at once, and if a callback throws, later calls do not retry.
     */
    fun initialize(application: SlotcomApplication) {
        if (initialized) return
        // Checked again under the lock so the services are set up only once.
        synchronized(this) {
            if (!initialized) {
                initialized = true
                // Every observer gets onApplicationCreate before any gets onApplicationReady.
                getLifecycleObservers.forEach { it.onApplicationCreate(application) }
                notifyApplicationReady(application)
            }
        }
    }

    private fun notifyApplicationReady(application: SlotcomApplication) {
        getLifecycleObservers.forEach { it.onApplicationReady(application) }
    }

    fun onActivityCreated(activity: FullscreenActivity) {
        getLifecycleObservers.forEach { it.onActivityCreated(activity) }
    }

    /**
     * A null intent is forwarded as is; each observer handles it.
     */
    fun onNewIntent(intent: Intent?) {
        getLifecycleObservers.forEach { it.onNewIntent(intent) }
    }
}
