/*
 * User profile fields read from JSON by Gson, plus a purchase count that also grows locally
 * through addBuy between fetches.
 */
package io.torbemex.slotcom.features.user

import com.google.gson.annotations.SerializedName

class ScUserData {
    var id: String? = null
    var country: String? = null
    var culture: String? = null
    var email: String? = null
    var geoIpCountryCode: String? = null
    var accountDeletionDate: String? = null

    /**
     * Reads the JSON key ABTest into abTest.
     */
    @SerializedName("ABTest")
    var abTest: String? = null
    var userName: String? = null
    var nickName: String? = null
    var gender: String? = null

    var buys = 0
    /**
     * Counts only buys added since this object was created, leaving buys as received.
     */
    private var extraBuysSinceFetched = 0

    @SerializedName("isTester")
    var isTester = false

    @SerializedName("isHighScoreEnabled")
    var isHighScoreEnabled = false
    var isAllowsNewsletter = false
    var isHasAccount = false
    var isCanChangeName = false
    var isHasPlayed = false
    var shopLevel = 0
    var isHasAppleId = false
    var isHasFacebook = false
    var isHasPassword = false
    var isHideNotificationChangeNickName = false
    var isAccountDeletionEnabled = false
    var isPurchaseBlocked = false

    /**
     * Example: buys 3 plus two addBuy calls returns 5.
     */
    fun getBuysCounter() = (buys + extraBuysSinceFetched)

    fun addBuy() {
        extraBuysSinceFetched += 1
    }
}
