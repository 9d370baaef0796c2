// Stand-in for the Facebook SDK's access token (sign-in services are not rebuilt): the current
// token is kept in memory.
package com.facebook

import java.util.Date

class AccessToken(val token: String, val userId: String, val expires: Date) {
    val isExpired: Boolean
        get() = Date().after(expires)

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}
