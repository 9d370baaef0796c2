// Stand-in for the Facebook SDK's callback types (sign-in services are not rebuilt). The callback
// manager hands a sign-in screen's result to the callback registered for its request code.
package com.facebook

import android.app.Activity
import android.content.Intent

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class FacebookException(message: String?) : RuntimeException(message)

interface CallbackManager {
    fun registerCallback(requestCode: Int, callback: FacebookCallback<*>)

    /** Returns false for a result that isn't for a registered request code. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            private val callbacks = mutableMapOf<Int, FacebookCallback<*>>()

            override fun registerCallback(requestCode: Int, callback: FacebookCallback<*>) {
                callbacks[requestCode] = callback
            }

            // No one can sign in here, so no result carries a token.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                val callback = callbacks[requestCode] ?: return false
                if (resultCode == Activity.RESULT_CANCELED) callback.onCancel() else callback.onError(FacebookException("No sign-in result"))
                return true
            }
        }
    }
}
