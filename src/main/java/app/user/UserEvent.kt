/*
 * The user event for the bus, on topic "UserEvent.USER_SET".
 */
package app.user

import app.core.MessageKey

enum class UserEvent : MessageKey {
    USER_SET;

    override fun topic(): String = "UserEvent.$name"
}
