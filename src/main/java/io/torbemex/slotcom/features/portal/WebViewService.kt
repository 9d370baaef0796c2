/*
 * Hosts the portal web app in the activity's WebView and routes its navigation, popups, file
 * picking and back presses. onActivityCreated finds the WebView, configures it through
 * setUpWebView and loadPortal, and subscribes to notificationCenter messages. Links go through
 * handleNavigation, which either handles redeem codes, hands URLs to other apps, or lets the
 * WebView load them. MainWebViewClient and PopupWebViewClient drive fullscreenController's
 * loading, reconnecting and popup state, and ChromeClient opens popup windows and the file
 * chooser. onPause and onResume share pausedAt to decide whether to reload the portal.
 */
package io.torbemex.slotcom.features.portal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.webkit.WebViewClientCompat

import analytics.FirebaseAnalyticsManager

import app.consent.DeepLinkService

import app.di.AppConfig
import app.di.ServiceLocator

import app.portal.EventType
import app.portal.JsMessageBridge
import app.portal.PortalMessage
import app.portal.PortalUrlResolver
import app.portal.subscribeWithResponse

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks

import app.core.ActivityAwareService
import app.core.Logger
import app.core.NotificationCenter
import app.core.isConnected
import app.core.timeSince

import io.torbemex.slotcom.FullscreenActivity
import io.torbemex.slotcom.R
import io.torbemex.slotcom.webview_cache.WebViewCacheInterceptor
import io.torbemex.slotcom.webview_cache.WebViewCacheInterceptorSingleton
import io.torbemex.slotcom.webview_cache.config.CacheExtensionConfig

import java.util.Date

/**
 * Web-view fit for use with the portal web app
 */
class WebViewService(
    private val firebaseService: FirebaseAnalyticsManager,
    private val deepLinkService: DeepLinkService,
    private val resolvePortalUrlService: PortalUrlResolver,
    private val notificationCenter: NotificationCenter
) : ActivityAwareService, DefaultLifecycleObserver {
    /**
     * Read from remote config once, on first use, so later config changes are not picked up. Empty
     * pieces are dropped: "a.com,,b.com" becomes ["a.com", "b.com"], and an empty value gives an
     * empty list, so no http or https link opens externally.
     */
    private val externalUrlsLazy: Lazy<List<String>> =
        lazy { firebaseService.firebaseRemoteConfig.getString("external_urls").split(',').filter { it.isNotEmpty() } }
    /**
     * Assigned in onActivityCreated; any use before that throws.
     */
    private lateinit var webView: WebView
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Set on every pause and read on resume to measure how long the app was in the background.
     */
    private var pausedAt: Date? = null

    private val bridge get() = ServiceLocator.getWebBridge
    private val externalUrls: List<String> get() = externalUrlsLazy.value

    private fun setUpWebView() {
        // The interface is added before the first load so the portal page can reach it once it
        // starts running.
        webView.addJavascriptInterface(JsMessageBridge(notificationCenter), "slotcomnative")
        setUpWebClients()
        configureSettings()
        webView.visibility = View.INVISIBLE
        // Remote debugging of web contents is turned on only for builds whose application info has
        // the debuggable flag.
        WebView.setWebContentsDebuggingEnabled(activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        loadPortal()
    }

    private fun setUpWebClients() {
        // The cache interceptor is set up only when the remote flag is on, and
        // shouldInterceptRequest later asks the same singleton for responses.
        if (firebaseService.firebaseRemoteConfig.getBoolean("webview_cache_enabled")) {
            val extensionConfig = CacheExtensionConfig()
            val builder = WebViewCacheInterceptor.Builder(activity)
            builder.setDebug(false)
            builder.setCacheExtensionConfig(extensionConfig)
            WebViewCacheInterceptorSingleton.getInstance().init(builder)
        }
        webView.webViewClient = MainWebViewClient()
        webView.webChromeClient = ChromeClient()
    }

    private fun configureSettings() {
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        webView.settings.databaseEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.settings.domStorageEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.textZoom = 100
        // The user agent is replaced with the native marker only when that marker is set and not
        // blank.
        if (!AppConfig.nativeMarker.isNullOrBlank()) {
            webView.settings.userAgentString = AppConfig.nativeMarker
        }
    }

    /**
     * Some urls get opened in an external app
     */
    private fun shouldOpenExternally(uri: Uri) = when (uri.scheme) {
        "http", "https" -> externalUrls.any { uri.toString().contains(it) }
        else -> true
    }

    /**
     * Loads the portalService url
     */
    private fun loadPortal() {
        // The WebView is touched only on the main thread, so the load runs in a continuation on
        // the main executor.
        resolvePortalUrlService.fetchPortalUrl()
            .onSuccessTask(TaskExecutors.MAIN_THREAD, SuccessContinuation<String, Void?> {
                webView.loadUrl(it)
                Tasks.forResult(null)
            })
            .addOnFailureListener {
                // This listener sits on the chained task, so a failed URL fetch and a failed load
                // continuation both show the reconnecting state.
                fullscreenController.setReconnecting(true)
            }
    }

    /**
     * If a popup is open, close it
     * otherwise send back-button click to JS
     */
    fun handleBackPress() {
        // A popup is closed first, so the portal only receives the back button once no popup is
        // showing.
        when {
            fullscreenController.hasPopup() -> fullscreenController.removePopup()
            else -> bridge.send(PortalMessage.M_ON_BACK_BUTTON)
        }
    }

    /**
     * Handle when the web page attempts to navigate
     * e.g. by clicking a link
     */
    fun handleNavigation(request: WebResourceRequest): Boolean {
        val url = request.url
        // redeem links go to the deep link service
        if (url.isHierarchical && url.queryParameterNames.contains("redeem")) {
            fullscreenController.removePopup()
            deepLinkService.setRedeemCode(url.getQueryParameter("redeem") ?: "")
            return true
        } else if (shouldOpenExternally(url)) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                // The popup is removed only after the external app has started, so a failed start
                // leaves it in place.
                fullscreenController.removePopup()
            } catch (e: ActivityNotFoundException) {
                // do nothing
            }
            // Returns true even when no app can open the URL, so the WebView does not try to load
            // it either.
            return true
        }
        return false
    }

    /**
     * Popups only toggle the loading indicator and share handleNavigation with the main view, so
     * redeem and external links work the same inside them.
     */
    private inner class PopupWebViewClient : WebViewClientCompat() {
        override fun onPageFinished(view: WebView, url: String) {
            fullscreenController.setLoading(false)
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            fullscreenController.setLoading(true)
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = handleNavigation(request)
    }

    private inner class MainWebViewClient : WebViewClientCompat() {
        override fun onPageFinished(view: WebView, url: String) {
            fullscreenController.setLoading(false)
            // Leave the Facebook read dialog for its referring page
            if (url.contains("facebook.com") && url.contains("dialog/read")) {
                val parsed = Uri.parse(url)
                view.loadUrl(parsed.getQueryParameter("refsrc") ?: "http://${parsed.getQueryParameter("domain")}")
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // When offline, the reconnecting state is shown and the method returns before native
            // info is injected or super runs.
            val connected = this@WebViewService.isConnected()
            if (!connected) {
                fullscreenController.setReconnecting(true)
                return
            }
            fullscreenController.setReconnecting(false)
            fullscreenController.setLoading(true)
            fullscreenController.setFullScreen(true)
            // Native info is injected at the start of every page load, not only the first one.
            bridge.injectNativeInfo()
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedSslError(webView: WebView, handler: SslErrorHandler, error: SslError) {
            Logger.debug("onReceivedSslError", "onReceivedSslError")
            return
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            WebViewCacheInterceptorSingleton.getInstance().interceptRequest(request)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            if (request.url.host == "www.portal.example") {
                false
            } else {
                handleNavigation(request)
            }
    }

    private inner class ChromeClient : WebChromeClient() {
        /**
         * Registered when ChromeClient is constructed, so it must be created before the activity
         * reaches STARTED, as the Activity Result API requires.
         */
        private val fileChooserLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleFileChooserResult(it)
            }
        /**
         * Holds the pending callback from onShowFileChooser until the picker returns.
         */
        private var fileCallback: ValueCallback<Array<Uri>>? = null

        private fun handleFileChooserResult(result: ActivityResult) {
            val callback = fileCallback ?: return
            // OK passes the parsed URIs and CANCELED passes null. The field is cleared in every
            // case so the next chooser starts fresh.
            when {
                result.resultCode == Activity.RESULT_OK ->
                    callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
                result.resultCode == Activity.RESULT_CANCELED ->
                    callback.onReceiveValue(null)
            }
            fileCallback = null
        }

        override fun onCloseWindow(window: WebView) {
            Logger.debug("onCloseWindow", "called")
            fullscreenController.removePopup()
        }

        /**
         * Returning true marks the console message as handled after it is logged.
         */
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            super.onConsoleMessage(cm)
            Logger.debug("ScWebViewService") {
                "${cm.message()} -- From line ${cm.lineNumber()} of ${cm.sourceId()}"
            }
            return true
        }

        /**
         * return true to handle the event
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // The new popup gets its own client and settings and is handed to fullscreenController
            // before the transport is filled.
            val popup = WebView(activity)
            popup.isVerticalScrollBarEnabled = true
            popup.isHorizontalScrollBarEnabled = false
            popup.webViewClient = PopupWebViewClient()
            popup.settings.javaScriptEnabled = true
            popup.settings.domStorageEnabled = true
            popup.settings.databaseEnabled = true
            popup.settings.cacheMode = WebSettings.LOAD_DEFAULT
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            popup.layoutParams = layoutParams
            fullscreenController.addPopup(popup)
            // Putting the popup into the transport and sending the message makes the WebView load
            // the new window's content into it. Returning true reports that the window was
            // created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            super.onPermissionRequest(request)
        }

        /**
         * Invoke the android native file picker
         */
        override fun onShowFileChooser(
            mWebView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // The callback is stored before launching so handleFileChooserResult can find it. If
            // no activity can pick files it is cleared and false is returned, telling the WebView
            // no chooser was shown.
            fileCallback = filePathCallback
            return try {
                fileChooserLauncher.launch(fileChooserParams.createIntent())
                true
            } catch (e: ActivityNotFoundException) {
                fileCallback = null
                Toast.makeText(activity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                false
            }
        }
    }

    /**
     * Call the given callback with the result
     * @param script - JS code to run
     *
     * @param callback - Optional callback to be called if there's a value
     */
    fun evaluateScript(script: String, callback: ValueCallback<String>?) {
        // Posted to the WebView's queue so the script runs on the UI thread whatever thread calls
        // this.
        webView.post { webView.evaluateJavascript(script, callback) }
    }

    override fun onActivityCreated(activity: FullscreenActivity) {
        connectivityManager = activity.applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // Must come before setUpWebView, which reads the lateinit webView.
        webView = activity.findViewById(R.id.webView)
        setUpWebView()
        notificationCenter.subscribe(EventType.GO_HOME) { _, _ ->
            loadPortal()
        }
        notificationCenter.subscribe(PortalMessage.M_FINISH_APP) { _, _ ->
            activity.runOnUiThread { activity.finish() }
        }
        activity.lifecycle.addObserver(this)
        // The callback is always enabled, so every back press goes to handleBackPress instead of
        // the default behavior.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
        // Sends the incoming params straight back as the response.
        notificationCenter.subscribeWithResponse(PortalMessage.M_ECHO) { params, response ->
            response(params)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        pausedAt = java.util.Date()
    }

    override fun onResume(owner: LifecycleOwner) {
        // reload portal after app backgrounded for a long period
        if (timeSince(pausedAt) > 2) {
            // Reloads the portal only when timeSince reports more than 2 since the last pause.
            loadPortal()
        }
    }
}
