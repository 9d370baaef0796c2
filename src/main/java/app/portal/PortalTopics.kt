/*
 * Adds NotificationCenter helpers that unpack portal requests into params and a request id. The
 * ack and response variants reply to the web bridge under the same topic and request id.
 */
package app.portal

import app.core.NotificationCenter
import app.di.ServiceLocator

fun NotificationCenter.subscribeWithAck(
    topic: PortalMessage,
    ackHandler: (Map<String, Any?>) -> Unit
) {
    subscribeObserved(topic) { _, params, requestId ->
        ackHandler(params)
        ServiceLocator.getWebBridge.sendWithRequestId(topic, null, requestId)
    }
}

fun NotificationCenter.subscribeObserved(
    topic: PortalMessage,
    observer: (PortalMessage, Map<String, Any?>, String) -> Unit
) {
    subscribe(topic) { _, data ->
        @Suppress("UNCHECKED_CAST")
        val params = data["params"] as Map<String, Any?>
        // A missing or non-string requestId becomes empty, whereas params must be a map or the
        // cast throws.
        val requestId = data["requestId"] as? String ?: ""
        observer(topic, params, requestId)
    }
}

fun NotificationCenter.subscribeWithResponse(
    topic: PortalMessage,
    responseHandler: (Map<String, Any?>, (Map<String, Any?>?) -> Unit) -> Unit
) {
    subscribeObserved(topic) { _, params, requestId ->
        responseHandler(params) { response ->
            ServiceLocator.getWebBridge.sendWithRequestId(topic, response, requestId)
        }
    }
}
