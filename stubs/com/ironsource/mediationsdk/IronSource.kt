// Stand-in for the IronSource ad SDK (not served; ad services are not rebuilt): only the members the
// app calls. Init completes; there is no ad network here, so no ad is ever available and a show fails.
package com.ironsource.mediationsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener

object IronSource {
    private const val TAG = "IronSource"
    private val mainHandler = Handler(Looper.getMainLooper())
    private var rewardedVideoListener: LevelPlayRewardedVideoListener? = null

    var userId: String? = null
        private set
    var dynamicUserId: String? = null
        private set
    var consent: Boolean? = null
        private set
    val metaData = HashMap<String, String>()

    enum class AD_UNIT { REWARDED_VIDEO }

    fun setDynamicUserId(id: String): Boolean {
        dynamicUserId = id
        return true
    }

    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setLevelPlayRewardedVideoListener(listener: LevelPlayRewardedVideoListener?) {
        rewardedVideoListener = listener
    }

    fun init(context: Context, appKey: String, listener: InitializationListener?, vararg adUnits: AD_UNIT) {
        Log.i(TAG, "init $appKey ${adUnits.joinToString()} user=$userId")
        mainHandler.post {
            listener?.onInitializationComplete()
            rewardedVideoListener?.onAdUnavailable()
        }
    }

    fun isRewardedVideoAvailable(): Boolean = false

    fun showRewardedVideo() {
        mainHandler.post {
            rewardedVideoListener?.onAdShowFailed(IronSourceError(509, "Show Fail - No ads to show"), null)
        }
    }
}
