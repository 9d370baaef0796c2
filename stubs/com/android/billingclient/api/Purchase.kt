// Stand-in for Play Billing's purchase (no Play Store here; billing services are not rebuilt),
// read from the purchase's JSON as the store hands it over.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val packageName: String = json.optString("packageName")
    val products: List<String> = json.optJSONArray("productIds")
        ?.let { ids -> (0 until ids.length()).map { ids.getString(it) } }
        ?: listOfNotNull(json.optString("productId").ifEmpty { null })
    val purchaseToken: String = json.optString("purchaseToken", json.optString("token"))
    val isAcknowledged: Boolean = json.optBoolean("acknowledged", true)
    val developerPayload: String = json.optString("developerPayload")

    /** The JSON's state 4 is pending; any other state is purchased. */
    val purchaseState: Int = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    val accountIdentifiers: AccountIdentifiers? =
        if (json.has("obfuscatedAccountId") || json.has("obfuscatedProfileId")) {
            AccountIdentifiers(json.optString("obfuscatedAccountId").ifEmpty { null }, json.optString("obfuscatedProfileId").ifEmpty { null })
        } else {
            null
        }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)
