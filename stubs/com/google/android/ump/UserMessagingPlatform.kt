// Stand-in for Google's User Messaging Platform (not served; consent services are not rebuilt):
// only the members the app calls. Consent state is kept on the device in shared preferences; the
// consent form, when required, stands for a person who accepts.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object UserMessagingPlatform {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val information = getConsentInformation(activity)
        mainHandler.post {
            if (information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                Log.i("UserMessagingPlatform", "Consent form shown and accepted")
                information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
            }
            listener.onConsentFormDismissed(null)
        }
    }
}

class ConsentInformation(context: Context) {
    private val store = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    var consentStatus: Int
        get() = store.getInt("status", ConsentStatus.UNKNOWN)
        internal set(value) = store.edit().putInt("status", value).apply()

    fun canRequestAds(): Boolean =
        consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED

    /** The update always succeeds here; consent not yet given becomes required. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        if (consentStatus == ConsentStatus.UNKNOWN) consentStatus = ConsentStatus.REQUIRED
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class FormError(val errorCode: Int, val message: String)
