package app.portal

import android.webkit.JavascriptInterface
import app.core.NotificationCenter
import com.onesignal.common.d_2
import org.json.JSONException
import org.json.JSONObject

class JsMessageBridge(private val notificationCenter: NotificationCenter) {

	@JavascriptInterface
	@Throws(JSONException::class)
	fun message(key: String, requestId: String, dataRaw: String) {
		val data = mapOf(
			"params" to d_2.toMap(JSONObject(dataRaw)),
			"requestId" to requestId
		)
		notificationCenter.post(PortalMessage.fromKey(key), data)
	}
}
