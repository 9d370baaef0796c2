/*
 * Starts Google Play's in-app review when the portal asks for it, or opens the app's store listing
 * instead. The M_START_APP_REVIEW handler passes two flags to showReviewOrFallback. That method
 * either opens the listing directly or runs requestReview, which chains requestReviewFlow, then
 * launchReviewFlow on the activity, then onReviewFinished, whose success flag decides whether the
 * listing is opened. reviewManager is set only in onApplicationCreate, so that must run before any
 * review call.
 */
package app.ads

import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.portal.PortalMessage
import app.portal.subscribeWithAck
import com.google.android.gms.tasks.Task
import app.core.ActivityAwareService
import app.core.NotificationCenter
import io.torbemex.slotcom.SlotcomApplication

class AppReviewService(private val notificationCenter: NotificationCenter) : ActivityAwareService {
    private lateinit var reviewManager: ReviewManager

    override fun onApplicationCreate(application: SlotcomApplication) {
        reviewManager = ReviewManagerFactory.create(application)

        notificationCenter.subscribeWithAck(
            PortalMessage.M_START_APP_REVIEW,
        ) { messageData ->
            val inAppReview: Boolean = messageData["inAppReview"] as? Boolean ?: return@subscribeWithAck
            val fallBackToOutApp: Boolean = messageData["fallBackToOutApp"] as? Boolean ?: return@subscribeWithAck

            showReviewOrFallback(inAppReview, fallBackToOutApp)
        }
    }

    fun requestReview(onReviewFinishedComplete: (isSuccess: Boolean) -> Unit) {
        val request = reviewManager.requestReviewFlow()

        // Returns at once; the callback fires later, when Play answers the request.
        request.addOnCompleteListener { task -> onReviewTaskComplete(onReviewFinishedComplete, task) }
    }

    private fun onReviewTaskComplete(
        onReviewFinishedComplete: (isSuccess: Boolean) -> Unit,
        task: Task<ReviewInfo>,
    ) {
        if (task.isSuccessful) {
            Log.d(LOG_TAG, "In app Review process started")

            val reviewInfo: ReviewInfo = task.result
            val reviewFlowStartTime = System.currentTimeMillis()

            // The start time is taken just before launching, because onReviewFinished judges
            // success from the elapsed time.
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { task -> onReviewFinished(reviewFlowStartTime, onReviewFinishedComplete, task) }
        } else {
            // There was some problem, continue regardless of the result.
            val error: ReviewException = task.exception as ReviewException
            Log.e(LOG_TAG, "In App Review Error: ${error.errorCode}")
            // Reporting false lets showReviewOrFallback open the store listing when the caller
            // allowed a fallback.
            onReviewFinishedComplete(false)
        }
    }

    private fun onReviewFinished(
        reviewFlowStartTime: Long,
        onReviewFinishedComplete: (isSuccess: Boolean) -> Unit,
        reviewFlowTask: Task<*>,
    ) {
        val reviewFlowTime = System.currentTimeMillis()

        val timeDiff = reviewFlowTime - reviewFlowStartTime

        Log.d(LOG_TAG, "In app Review process finished")
        // Only the duration counts, not the task's result. A start of 10000 and a finish of 10040
        // give 40, so false; a finish of 10300 gives 300, so true.
        onReviewFinishedComplete(timeDiff > 100)
    }

    fun openStoreListing() {
        val packageName = activity.packageName

        try {
            activity.apply {
                // When no app handles the market URI, the catch retries with the web store URL.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            }
        } catch (e: ActivityNotFoundException) {
            activity.apply {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                )
            }
        }
    }

    fun showReviewOrFallback(
        inAppReview: Boolean,
        fallBackToOutApp: Boolean,
    ) {
        if (inAppReview) {
            requestReview { isSuccess ->
                if (!isSuccess && fallBackToOutApp) {
                    openStoreListing()
                }
            }
        } else {
            openStoreListing()
        }
    }

    companion object {
        private const val LOG_TAG = "ScAppReviewService"
    }
}
