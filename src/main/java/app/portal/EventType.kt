/*
 * Portal events for the bus, each on topic "EventType.<name>", e.g. "EventType.LOGOUT".
 */
package app.portal

import app.core.MessageKey

enum class EventType : MessageKey {
    GO_HOME,
    CAN_REQUEST_ADS,
    TOS_ACCEPTED,
    LOGOUT;

    override fun topic(): String = "EventType.$name"
}
