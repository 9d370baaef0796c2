// Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): a login starts the
// sign-in screen for a result, which comes back through the registered callback manager; logOut
// clears the current token.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback)
    }

    fun logIn(activity: Activity, permissions: Collection<String>) {
        val signIn = Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(signIn, LOGIN_REQUEST_CODE)
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private const val LOGIN_REQUEST_CODE = 0xface
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class LoginResult(val accessToken: AccessToken)
