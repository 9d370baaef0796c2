package app.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface MessageKey {
    fun topic(): String
}

/**
 * In-process bus: a post reaches every listener of its topic, in subscription order, on the
 * posting thread.
 */
class NotificationCenter {
    private val listeners =
        ConcurrentHashMap<String, CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>>()

    fun subscribe(event: MessageKey, listener: (String, Map<String, Any?>) -> Unit) {
        listeners.getOrPut(event.topic()) { CopyOnWriteArrayList() }.add(listener)
    }

    fun post(event: MessageKey, data: Map<String, Any?> = emptyMap()) {
        listeners[event.topic()]?.forEach { it(event.topic(), data) }
    }
}
