// Stand-in for OneSignal's JSON helpers (its AAR tree can't be built here): converts JSON to Kotlin
// maps and lists, nested values included.
package com.onesignal.common

import org.json.JSONArray
import org.json.JSONObject

object JSONUtils {
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { convert(json.opt(it)) }

    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { convert(value.opt(it)) }
        else -> value
    }
}

fun JSONObject.toMap(): Map<String, Any?> = JSONUtils.toMap(this)
