// Stand-in for IronSource's error (not served; ad services are not rebuilt).
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String) {
    override fun toString() = "errorCode:$errorCode, errorMessage:$errorMessage"
}
