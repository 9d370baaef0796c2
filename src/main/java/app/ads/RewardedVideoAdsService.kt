/*
 * Shows rewarded video ads through IronSource when the web portal asks, and reports availability,
 * openings and rewards back to the portal. The SDK is initialized only once ads may be requested
 * and a user id is known, whichever of the two arrives last; onInitializationComplete then marks
 * it ready. A show request that cannot be served yet is kept in adShowPending and served from
 * onAdAvailable. Both flags are AtomicBooleans because they are touched from portal subscriptions
 * and from SDK callbacks alike.
 */
package app.ads

import android.widget.Toast
import app.consent.RequestPermissionService
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import app.portal.EventType
import app.portal.PortalMessage
import app.portal.WebBridge
import app.portal.subscribeWithAck
import app.portal.subscribeWithResponse
import app.user.CurrentUserService
import app.user.UserEvent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import io.torbemex.slotcom.R
import io.torbemex.slotcom.SlotcomApplication
import java.util.concurrent.atomic.AtomicBoolean

class RewardedVideoAdsService(
    private val portal: WebBridge,
    private val notifications: NotificationCenter,
    private val permissions: RequestPermissionService,
    private val currentUser: CurrentUserService,
) : LevelPlayRewardedVideoListener, ActivityAwareService, InitializationListener {

    private val sdkInitialized = AtomicBoolean(false)
    private val adShowPending = AtomicBoolean(false)

    override fun onApplicationCreate(application: SlotcomApplication) {
        notifications.subscribeWithAck(PortalMessage.M_SHOW_VIDEO_AD) {
            Logger.debug(TAG, "showVideoAd")
            showVideoAd()
        }
        // Answers the portal's availability query with the SDK's state at the moment it is asked.
        notifications.subscribeWithResponse(PortalMessage.M_VIDEO_AD_AVAILABLE) { _, ack ->
            ack(mapOf("available" to isAdAvailable()))
        }
        notifications.subscribe(UserEvent.USER_SET) { _, userInfo ->
            val userId = userInfo["currentUserId"] as? String
            if (userId != null) {
                IronSource.setDynamicUserId(userId)
                initSdk()
            }
        }
        notifications.subscribe(EventType.CAN_REQUEST_ADS) { _, _ ->
            initSdk()
        }
    }

    private fun initSdk() {
        // Returns early while ads are not allowed or no user exists, and once initialization has
        // completed. sdkInitialized is set only in onInitializationComplete, not here.
        if (!permissions.canRequestAds() || currentUser.userId == null || sdkInitialized.get()) return
        // Consent and privacy metadata are set before init so they apply from the SDK's first
        // request.
        IronSource.setConsent(true)
        IronSource.setMetaData("do_not_sell", "false")
        IronSource.setMetaData("is_child_directed", "false")
        Logger.debug(TAG, "IronSource.initializeSdk")
        IronSource.setUserId(currentUser.userId)
        // This object serves as both the rewarded video listener and the initialization listener.
        IronSource.setLevelPlayRewardedVideoListener(this)
        IronSource.init(context, "YOUR_IRONSOURCE_APP_KEY", this@RewardedVideoAdsService, IronSource.AD_UNIT.REWARDED_VIDEO)
    }

    private fun isAdAvailable() = IronSource.isRewardedVideoAvailable()

    // Remembers the request so the ad is shown as soon as one becomes available.
    private fun markShowRequested() = adShowPending.set(true)

    private fun notifyAdAvailable() {
        portal.send(PortalMessage.M_VIDEO_AD_AVAILABLE, mapOf("available" to isAdAvailable()))
    }

    private fun showToast(resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    private fun showVideoAd() {
        Logger.debug(TAG, "ShowVideoAd")
        // The pending flag is cleared first, so a show started from onAdAvailable does not queue
        // itself again. The flag is set again only if this attempt cannot show.
        adShowPending.set(false)
        if (sdkInitialized.get() && IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo()
        } else {
            markShowRequested()
            // The user sees the same low-connection toast whether the SDK is uninitialized or
            // simply has no ad loaded; only the log line tells the two cases apart.
            showToast(R.string.sc_error_connection_low)
            if (!sdkInitialized.get()) {
                Logger.debug(TAG, "IronSource SDK not initialized")
            } else {
                Logger.debug(TAG, "IronSource not ready yet")
            }
        }
    }

    // Rewarded video callbacks
    override fun onAdAvailable(adInfo: AdInfo?) {
        Logger.debug(TAG, "onAdAvailable")
        // A queued request is served now instead of announcing availability, so a tap made before
        // loading shows the ad as soon as it loads.
        if (adShowPending.get()) {
            showVideoAd()
        } else {
            notifyAdAvailable()
        }
    }

    override fun onAdUnavailable() {
        Logger.debug(TAG, "onAdUnavailable")
        // Reports the SDK's current availability to the portal.
        notifyAdAvailable()
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        Logger.debug(TAG, "onAdOpened")
        portal.send(PortalMessage.M_VIDEO_AD_OPENED)
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        Logger.error(TAG) { "onAdShowFailed : $error - $adInfo" }
        // showVideoAd cleared the pending flag before the show, so every failed show gets its toast.
        adShowPending.set(false)
        showToast(R.string.sc_error_no_videos)
    }

    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        Logger.debug(TAG, "onAdRewarded")
        portal.send(PortalMessage.M_VIDEO_AD_REWARDED)
    }

    override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) {
        Logger.debug(TAG, "onAdClicked")
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        Logger.debug(TAG, "onAdClosed")
    }

    // InitializationListener callback
    override fun onInitializationComplete() {
        Logger.debug(TAG, "IronSource.init")
        // The flag is set before the portal is told, so a show request that reacts to
        // M_VIDEO_AD_READY finds the SDK initialized.
        sdkInitialized.set(true)
        portal.send(PortalMessage.M_VIDEO_AD_READY)
    }

    companion object {
        private const val TAG = "ScVideoAdsService"
    }
}
