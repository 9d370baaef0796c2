// Stand-in for IronSource's ad info (not served; ad services are not rebuilt).
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo(val adNetwork: String = "")
