// Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): no one can sign in here,
// so a login reports cancel to the registered callback; logOut clears the current token.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    fun logIn(activity: Activity, permissions: Collection<String>) {
        Handler(Looper.getMainLooper()).post { callback?.onCancel() }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class LoginResult(val accessToken: AccessToken)
