// Stand-in for IronSource's listeners (not served; ad services are not rebuilt).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

interface InitializationListener {
    fun onInitializationComplete()
}

interface LevelPlayRewardedVideoListener {
    fun onAdAvailable(adInfo: AdInfo?)
    fun onAdUnavailable()
    fun onAdOpened(adInfo: AdInfo?)
    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)
    fun onAdRewarded(placement: Placement?, adInfo: AdInfo?)
    fun onAdClicked(placement: Placement?, adInfo: AdInfo?)
    fun onAdClosed(adInfo: AdInfo?)
}
