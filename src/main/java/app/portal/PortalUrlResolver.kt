/*
 * Produces the landing URL that the portal WebView loads. fetchPortalUrl waits for remote config
 * activation, then picks a base URL from a feature flag, a cached value or live reachability
 * probes run on an IO coroutine. It then appends query parameters, including any pending deep-link
 * tokens. Results come back as Play services Tasks, bridged from the coroutine through a
 * TaskCompletionSource.
 */
package app.portal

import analytics.FirebaseAnalyticsManager
import android.net.Uri
import app.consent.DeepLinkService
import app.core.ActivityAwareService
import app.core.Logger
import app.core.PortalCache
import app.di.BundleConfig
import app.di.PortalFlags
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PortalUrlResolver(
    private val firebaseService: FirebaseAnalyticsManager,
    private val deepLinkService: DeepLinkService
) : ActivityAwareService {
    /**
     * SupervisorJob keeps one failed probe coroutine from cancelling later launches on this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    fun fetchPortalUrl(): Task<String> {
        // continueWithTask runs even when config activation fails, so resolution does not depend
        // on its success. The non-null assertion holds because every success path below supplies a
        // non-null string.
        return firebaseService.configActivationStatus
            .continueWithTask { resolveBaseUrlTask() }
            .onSuccessTask { workingPortalUrl -> buildPortalUrlTask(workingPortalUrl!!) }
    }

    private fun resolveBaseUrlTask(): Task<String> {
        // With resolution disabled, the primary URL is used without any cache or network access.
        if (!PortalFlags.isPortalResolutionEnabled()) {
            return Tasks.forResult("https://www.primary.example")
        }

        // Any non-empty cached base URL wins, so the first successful probe decides the base URL
        // for later calls while the cache entry stays.
        val cachedPortalUrl = PortalCache.read(this, "resolvedBasePortalUrl")
        if (cachedPortalUrl.isNotEmpty()) {
            Logger.info("ScResolvePortalUrlService", "Using Cached endpoint")
            return Tasks.forResult(cachedPortalUrl)
        }

        val taskCompletionSource = TaskCompletionSource<String>()
        coroutineScope.launch {
            try {
                // The primary host is tried first, and only an exception moves on to the fallback.
                // A success is cached, so later calls skip the probes.
                pingEndpoint("https://www.primary.example/app-ads.txt")
                Logger.info("ScResolvePortalUrlService", "Using Original endpoint")
                PortalCache.write(this@PortalUrlResolver, "resolvedBasePortalUrl", "https://www.primary.example")
                taskCompletionSource.setResult("https://www.primary.example")
            } catch (primaryError: Exception) {
                try {
                    pingEndpoint("https://fallback.example/app-ads.txt")
                    Logger.warn(
                        "ScResolvePortalUrlService",
                        "Using Alternative endpoint"
                    )
                    firebaseService.logEvent("ps_slotcom_alt_url")
                    PortalCache.write(
                        this@PortalUrlResolver,
                        "resolvedBasePortalUrl",
                        ALTERNATIVE_PORTAL_URL
                    )
                    taskCompletionSource.setResult(ALTERNATIVE_PORTAL_URL)
                } catch (fallbackError: Exception) {
                    // Only the fallback's exception is reported and nothing is cached, so the next
                    // call probes again.
                    taskCompletionSource.setException(fallbackError)
                }
            }
        }
        return taskCompletionSource.task
    }

    private fun buildPortalUrlTask(workingPortalUrl: String): Task<String> {
        val portalUrl = buildLandingUrl(workingPortalUrl)

        // The query may carry tokens, so only the part before it is logged
        Logger.warn(
            "ScResolvePortalUrlService",
            "Portal Url: ${portalUrl.substringBefore('?')}"
        )
        return Tasks.forResult(portalUrl)
    }

    private fun buildLandingUrl(workingPortalUrl: String): String {
        val uri = Uri.parse("$workingPortalUrl/landing")
        val builder = uri.buildUpon().appendQueryParameter("newLogin", "true")
        val customBundleUri = BundleConfig.customBundleUri
        if (!customBundleUri.isNullOrBlank()) {
            builder.appendQueryParameter("customBundleUri", customBundleUri)
        }
        if (deepLinkService.hasRedeemCode()) {
            builder.appendQueryParameter("redeem", deepLinkService.redeemCode)
        }
        if (deepLinkService.hasResetPasswordToken()) {
            builder.appendQueryParameter(
                "resetPasswordToken",
                deepLinkService.resetPasswordToken
            )
        }
        if (deepLinkService.hasEmailConfirmationToken()) {
            builder.appendQueryParameter(
                "emailConfirmationToken",
                deepLinkService.emailConfirmationToken
            )
        }
        // The deep link is cleared after it is read, so its tokens reach only one built URL.
        deepLinkService.clearDeepLink()
        return builder.toString()
    }

    private fun pingEndpoint(url: String) {
        // A host that cannot be reached within 5 seconds makes connect throw, and the caller
        // treats that as unavailable. The response code and body are not read.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
        }
        connection.connect()
        connection.disconnect()
    }

    companion object {
        private const val ALTERNATIVE_PORTAL_URL =
            "https://fallback.example"
    }
}
