// Stand-in for IronSource's placement (not served; ad services are not rebuilt).
package com.ironsource.mediationsdk.model

class Placement(val placementName: String, val rewardName: String, val rewardAmount: Int)
