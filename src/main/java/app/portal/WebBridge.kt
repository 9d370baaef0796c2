/*
 * Delivers native messages to the web page by building a JavaScript call and running it through
 * the WebViewService. Params are serialized to JSON with nulls kept, escaped into a single-quoted
 * string, and passed along with the topic key and an optional request id.
 */
package app.portal

import app.di.DeviceInfo
import com.google.gson.GsonBuilder
import io.torbemex.slotcom.features.portal.WebViewService
import org.json.JSONObject

class WebBridge(private val webViewService: WebViewService) {

	// Nulls are written, so a value the app lacks reaches the page as null
	private val gson = GsonBuilder().serializeNulls().create()

	fun send(topic: PortalMessage, params: Map<String, Any?>? = mapOf()) {
		evaluateScript(topic.key, params ?: mapOf())
	}

	fun sendWithRequestId(topic: PortalMessage, params: Map<String, Any?>?, requestId: String) {
		evaluateScript(topic.key, params ?: mapOf(), requestId)
	}

	private fun evaluateScript(name: String, params: Map<String, Any?>, requestId: String? = null, callback: ((String?) -> Unit)? = null) {
		// A request id is wrapped in single quotes; without one, the page receives JavaScript
		// null.
		val requestIdJSString = if (requestId != null) "'$requestId'" else "null"
		val dataJSON = gson.toJson(params)

		// Each && checks one step of the path, so the expression does nothing if the page has not
		// set up the service. Backslashes are doubled before quotes are escaped, so {"a":"it's"}
		// arrives as '{"a":"it\'s"}'.
		val script = ("window['angularNativeServiceRef'] " +
		"&& window['angularNativeServiceRef'].nativeService " +
		"&& window['angularNativeServiceRef'].nativeService.receiveMessageFromNative " +
		"&& window['angularNativeServiceRef'].nativeService.receiveMessageFromNative('" + name + "', "
			+ requestIdJSString + ", '" + dataJSON.replace("\\", "\\\\").replace("'", "\\'") + "');")

		webViewService.evaluateScript(script) { result -> callback?.invoke(result) }
	}

	fun injectNativeInfo() {
		val nativeInfo = JSONObject()

		nativeInfo.put("deviceType", "android")
		nativeInfo.put("version", "1.27.0")
		nativeInfo.put("build", 138)
		nativeInfo.put("hardwareModel", DeviceInfo.hardwareModel())
		nativeInfo.put("operatingSystem", DeviceInfo.operatingSystem())

		webViewService.evaluateScript("slotcomnative.nativeInfo = ${nativeInfo}", null)
	}
}
