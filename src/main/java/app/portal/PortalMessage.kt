/*
 * Names every message exchanged with the web portal as an enum constant whose topic string has the
 * form "PortalMessage.<key>". The topic() method serves the MessageKey interface used for
 * subscriptions. The key property and the companion helpers convert between full topics and bare
 * keys in both directions.
 */
package app.portal

import app.core.MessageKey

enum class PortalMessage(private val messageName: String) : MessageKey {
    M_ECHO("PortalMessage.echo"),

    M_UPDATE_SETTING("PortalMessage.updateSettings"),
    M_GET_SETTINGS("PortalMessage.getSettings"),

    M_CURRENT_USER("PortalMessage.currentUser"),
    M_START_APP_REVIEW("PortalMessage.startAppReview"),
    M_SEND_ONE_SIGNAL_TAG("PortalMessage.sendOneSignalTag"),

    M_LOGOUT("PortalMessage.logout"),
    M_FB_LOGIN("PortalMessage.fbLogin"),
    M_GET_NATIVE_IDS("PortalMessage.getNativeIds"),

    M_ANALYTICS_SET_USER_PROPERTY("PortalMessage.analyticsSetUserProperty"),
    M_ANALYTICS_LOG_EVENT("PortalMessage.analyticsLogEvent"),
    M_APPS_FLYER_LOG_EVENT("PortalMessage.appsFlyerLogEvent"),

    M_ON_DEEP_LINK("PortalMessage.onDeepLink"),
    M_ON_BACK_BUTTON("PortalMessage.onBackButton"),
    M_FINISH_APP("PortalMessage.finishApp"),

    M_VIDEO_AD_READY("PortalMessage.videoAdReady"),
    M_VIDEO_AD_AVAILABLE("PortalMessage.videoAdAvailable"),
    M_VIDEO_AD_OPENED("PortalMessage.videoAdOpened"),
    M_VIDEO_AD_REWARDED("PortalMessage.videoAdRewarded"),
    M_SHOW_VIDEO_AD("PortalMessage.showVideoAd"),
    M_TOS_ACCEPTED("PortalMessage.tosAccepted"),

    M_PURCHASE_START("PortalMessage.purchaseStart"),
    M_PURCHASE_CONSUME("PortalMessage.purchaseConsume"),
    M_PURCHASE_VALIDATE("PortalMessage.purchaseValidate"),
    M_PURCHASE_PRODUCT_INFO("PortalMessage.purchaseProductInfo"),
    M_REQUEST_PERMISSIONS("PortalMessage.requestPermissions");

    /**
     * Each constant has a distinct topic, so fromKey can match at most one.
     */
    override fun topic(): String {
        return messageName
    }

    /**
     * For example, M_PURCHASE_START.key is "purchaseStart".
     */
    val key: String
        get() = stripTopicPrefix(topic())

    companion object {
        // Drops as many leading characters as the prefix has, without checking that they match it.
        // Input shorter than the prefix throws StringIndexOutOfBoundsException.
        fun stripTopicPrefix(topicValue: String): String {
            return topicValue.substring("PortalMessage.".length)
        }

        fun addTopicPrefix(key: String): String {
            return "PortalMessage.$key"
        }

        // "echo" gives M_ECHO. An unknown key throws IllegalArgumentException.
        fun fromKey(key: String): PortalMessage {
            val topic = addTopicPrefix(key)
            // Scans all constants linearly on every call.
            return entries.firstOrNull { it.topic() == topic }
                ?: throw IllegalArgumentException("Unknown portal message: $key")
        }
    }
}
