/*
 * Bridges permission, consent and device-identifier requests between portal messages and the
 * platform SDKs. Once onActivityCreated has run, consentInformation is set and the handlers are
 * registered, so the query methods depend on that call having come first. Each permission request
 * reads boolean flags, asks for notification and ads consent as flagged, then answers with the
 * current state of all three permissions. Consent is requested through the messaging platform, and
 * the coroutine is held on a waiter until a callback reports the outcome.
 */
package app.consent

import app.ads.NotificationService
import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import app.di.DeviceInfo
import app.portal.EventType
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import app.portal.subscribeWithResponse
import app.user.UserEvent

import android.provider.Settings

import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.onesignal.common.threading.WaiterWithValue

import io.torbemex.slotcom.FullscreenActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RequestPermissionService(
    private val oneSignalService: NotificationService,
    private val notificationCenter: NotificationCenter,
) : ActivityAwareService {
    /**
     * Assigned in onActivityCreated, so calling canRequestAds before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Shared by both terms-accepted paths so that TOS_ACCEPTED is posted at most once per
     * instance.
     */
    private var tosHandled = false

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    fun isNotificationsAllowed(): Boolean = oneSignalService.hasNotificationPermission()

    fun isTrackingAllowed(): Boolean {
        // Makes a blocking Play services call, so callers in this class reach it only from an IO
        // coroutine.
        return !AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled
    }

    override fun onActivityCreated(activity: FullscreenActivity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context)
        // Consent that already allows ad requests is announced at once, without showing a form.
        if (canRequestAds()) {
            notificationCenter.post(EventType.CAN_REQUEST_ADS)
        }

        // Either this message or a later USER_SET event, whichever comes first, emits the single
        // TOS_ACCEPTED event.
        notificationCenter.subscribeWithAck(PortalMessage.M_TOS_ACCEPTED) { postTosAccepted() }

        notificationCenter.subscribe(UserEvent.USER_SET) { _, _ ->
            postTosAccepted()
        }

        notificationCenter.subscribeWithResponse(PortalMessage.M_REQUEST_PERMISSIONS) { params, response ->
            CoroutineScope(Dispatchers.IO).launch {
                // A missing or non-boolean value counts as false, so a params map such as {"ads":
                // "yes"} requests nothing.
                val notifications = params["notifications"] as? Boolean ?: false
                val fallbackToSettings = params["notificationsFallbackToSettings"] as? Boolean
                    ?: false
                val ads = params["ads"] as? Boolean ?: false

                if (notifications) {
                    oneSignalService.requestNotificationPermission(fallbackToSettings)
                }
                if (ads) {
                    requestPermissions()
                }

                // Reports the current state of all three permissions, including those that were
                // not requested in this call.
                response(
                    mapOf(
                        "notificationsAllowed" to isNotificationsAllowed(),
                        "adsAllowed" to canRequestAds(),
                        "trackingAllowed" to isTrackingAllowed(),
                    )
                )
            }
        }

        notificationCenter.subscribeWithResponse(PortalMessage.M_GET_NATIVE_IDS) { _, response ->
            // The advertising id is read off the main thread, as Play services requires.
            CoroutineScope(Dispatchers.IO).launch {
                val ids = DeviceInfo(
                    AdvertisingIdClient.getAdvertisingIdInfo(context).id,
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                )
                response(mapOf("advertisingId" to ids.advertisingId, "androidId" to ids.androidId))
            }
        }
    }

    private fun postTosAccepted() {
        if (!tosHandled) {
            tosHandled = true
            notificationCenter.post(EventType.TOS_ACCEPTED)
        }
    }

    // Shows the consent form if required and suspends until the user has answered it.
    private suspend fun requestPermissions(): Boolean {
        // The form is skipped when consent already allows ad requests, which returns true without
        // any loading indicator.
        if (canRequestAds()) return true
        fullscreenController.setLoading(true)

        val requestParams = ConsentRequestParameters.Builder().build()

        // Suspends the coroutine until one of the two callbacks below calls wake.
        val pause = WaiterWithValue<Boolean>()
        consentInformation.requestConsentInfoUpdate(
            activity,
            requestParams,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    if (it != null) {
                        Logger.info("ScRequestPermissionServ") {
                            "${it.errorCode}: ${it.message}"
                        }
                    }
                    // Runs after the form closes or turns out not to be needed, and also when
                    // loading or showing it fails.
                    AppsFlyerLib.getInstance().start(context)
                    pause.wake(consentInformation.canRequestAds())
                    if (consentInformation.canRequestAds()) {
                        notificationCenter.post(EventType.CAN_REQUEST_ADS)
                    }
                }
            },
            { formError ->
                Logger.info("ScRequestPermissionServ") {
                    "${formError.errorCode}: ${formError.message}"
                }
                // The failure path must also wake the waiter, or waitForWake would never return
                // and the loading indicator would stay on.
                pause.wake(consentInformation.canRequestAds())
            }
        )
        val result = pause.waitForWake()
        fullscreenController.setLoading(false)
        return result
    }
}
