/*
 * Receives page JavaScript calls, turns the JSON string into a map under params beside requestId,
 * and posts it for the PortalMessage found from key; malformed JSON throws JSONException.
 */
package app.portal

import android.webkit.JavascriptInterface
import app.core.NotificationCenter
import com.onesignal.common.JSONUtils
import org.json.JSONException
import org.json.JSONObject

class JsMessageBridge(private val notificationCenter: NotificationCenter) {

	@JavascriptInterface
	@Throws(JSONException::class)
	fun message(key: String, requestId: String, dataRaw: String) {
		val data = mapOf(
			"params" to JSONUtils.toMap(JSONObject(dataRaw)),
			"requestId" to requestId
		)
		notificationCenter.post(PortalMessage.fromKey(key), data)
	}
}
