package io.torbemex.slotcom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.portal.JsMessageBridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** A request from the page, as the web view hands it to the app. */
fun webRequest(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Plays the host's part and the page's around the app: starts it as Android does, hands messages to
 * the web view's bridge as the page's JavaScript does, and collects every script the app sends back.
 */
class PortalHost {
    lateinit var splash: ActivityController<SplashscreenActivity>
    lateinit var main: ActivityController<FullscreenActivity>
    val scripts = mutableListOf<String>()
    private var lastScript: String? = null

    val webView: WebView
        get() = main.get().findViewById(R.id.webView)

    /** Launches the splash (with a deep link, if given), lets its 2 s hand-off run and creates the main screen. */
    fun start(link: String? = null): Intent {
        // Every Android device has its Android id; Robolectric's has none until the host gives it one
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        val handOff = launchSplash(link)
        main = Robolectric.buildActivity(FullscreenActivity::class.java, handOff).setup()
        settle()
        return handOff
    }

    /** A link opened while the app runs: the splash's hand-off reaches the running main screen (singleTask). */
    fun open(link: String): List<String> {
        main.newIntent(launchSplash(link))
        return settle()
    }

    private fun launchSplash(link: String?): Intent {
        val launch = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        splash = Robolectric.buildActivity(SplashscreenActivity::class.java, launch).setup()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return shadowOf(splash.get()).nextStartedActivity
    }

    /** Answers a screen the app started for a result as a person backing out of it would; returns its intent. */
    fun backOut(): Intent? {
        // Robolectric lists every start here; a plain one has no request code
        val started = shadowOf(main.get()).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 } ?: return null
        shadowOf(main.get()).nextStartedActivity // the same start, in the list of all starts
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        return started.intent
    }

    /** The page's JavaScript calling `slotcomnative.message(key, requestId, data)`; returns the scripts sent back. */
    fun send(key: String, requestId: String, data: String = "{}"): List<String> {
        (shadowOf(webView).getJavascriptInterface("slotcomnative") as JsMessageBridge).message(key, requestId, data)
        return settle()
    }

    /** Runs the main thread until the app has been quiet for a while, collecting the scripts it evaluates. */
    fun settle(quietMillis: Long = 500): List<String> {
        val start = scripts.size
        val looper = shadowOf(Looper.getMainLooper())
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            if (looper.isIdle) {
                Thread.sleep(10)
                continue
            }
            looper.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript) {
                lastScript = script
                scripts.add(script)
            }
            quietSince = System.currentTimeMillis()
        }
        return scripts.subList(start, scripts.size).toList()
    }

    /** The answers sent to the page under a message key. */
    fun answers(key: String) = scripts.filter { it.contains("receiveMessageFromNative('$key', ") }

    fun screen(): String {
        val activity = main.get()
        return when {
            activity.findViewById<View>(R.id.layoutReconnecting).visibility == View.VISIBLE -> "reconnecting"
            activity.findViewById<View>(R.id.layoutLoading).visibility == View.VISIBLE -> "loading"
            else -> "portal"
        }
    }
}
