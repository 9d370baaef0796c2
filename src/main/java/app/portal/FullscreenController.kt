/*
 * Drives the activity's full-screen, loading and reconnecting UI around one main WebView and an
 * optional popup WebView. Callers set three observable flags through the public setters. Every
 * assignment, even of an unchanged value, posts a Runnable to the main looper, so the setters may
 * be called from any thread while views are touched only on the UI thread. Adding a popup leaves
 * full screen and removing it re-enters full screen. A global layout listener keeps the WebView's
 * height matched to the visible area while in full screen.
 */
package app.portal

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import io.torbemex.slotcom.FullscreenActivity
import io.torbemex.slotcom.R
import kotlin.properties.Delegates

class FullscreenController(private val activity: FullscreenActivity) {
    /**
     * These lookups run during construction, so the controller must be created after the activity
     * has set its content view; a missing view would fail the non-null field types.
     */
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val contentLayout: RelativeLayout = activity.findViewById(R.id.mainLayout)
    private val layoutPortal: LinearLayout = activity.findViewById(R.id.layoutPortal)
    private val layoutLoading: RelativeLayout = activity.findViewById(R.id.layoutLoading)
    private val layoutReconnecting: RelativeLayout = activity.findViewById(R.id.layoutReconnecting)
    private val textViewReconnectStatus: TextView = activity.findViewById(R.id.textViewReconnectStatus)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var popupWebView: WebView? = null

    /**
     * Starts true without posting anything, because init applies the initial full-screen state
     * directly. The JvmName keeps the generated setter from clashing on the JVM with the public
     * setFullScreen, and the same holds for the two flags below.
     */
    @set:JvmName("assignFullScreen")
    private var isFullScreen by Delegates.observable(true) { _, _, newValue ->
        mainHandler.post(FullscreenRunnable(newValue))
    }

    @set:JvmName("assignLoading")
    private var isLoading by Delegates.observable(false) { _, _, newValue ->
        mainHandler.post(LoadingRunnable(newValue))
    }
    @set:JvmName("assignReconnecting")
    private var isReconnecting by Delegates.observable(false) { _, _, newValue ->
        mainHandler.post(ReconnectingRunnable(newValue))
    }

    /**
     * The value is captured when the flag is assigned, so a later assignment cannot change what an
     * already queued post applies.
     */
    private inner class FullscreenRunnable(val enabled: Boolean): Runnable {
        override fun run() {
            if (enabled) enterFullscreenOnUi() else exitFullscreenOnUi()
        }
    }

    private inner class ReconnectingRunnable(val visible: Boolean): Runnable {
        override fun run() {
            setInteractiveOnUi(visible)
        }
    }

    private inner class LoadingRunnable(val enabled: Boolean): Runnable {
        override fun run() {
            if (enabled) showLoadingOnUi() else showWebViewOnUi()
        }
    }

    /**
     * Only one popup reference is kept, so removePopup acts on the most recently added popup.
     */
    fun addPopup(popupWebView: WebView) {
        this.popupWebView = popupWebView
        contentLayout.addView(popupWebView)
        setFullScreen(false)
    }

    /**
     * Hides, detaches and destroys the popup before dropping the reference. Full screen is
     * re-entered even when no popup was present.
     */
    fun removePopup() {
        if (hasPopup()) {
            this.popupWebView.apply {
                this?.visibility = View.GONE
                contentLayout.removeView(this)
                this?.destroy()
            }
            this.popupWebView = null
        }
        setFullScreen(true)
    }

    fun hasPopup(): Boolean {
        return popupWebView != null
    }

    fun getFullScreen(): Boolean = this.isFullScreen

    fun getLoading(): Boolean = this.isLoading

    fun setFullScreen(value: Boolean) {
        this.isFullScreen = value
    }

    fun setLoading(value: Boolean) {
        this.isLoading = value
    }

    fun setReconnecting(value: Boolean) {
        this.isReconnecting = value
    }

    /**
     * This block runs after the property initializers above, so the views and the handler already
     * exist here.
     */
    init {
        observeLayout()
        // Returning the loading flag consumes every touch while the loading overlay is up, so the
        // hidden page receives no input.
        webView.setOnTouchListener { _, _ -> this.isLoading }
        enterFullscreen()
    }

    private fun enterFullscreenOnUi() {
        enterFullscreen()
    }

    private fun exitFullscreenOnUi() {
        exitFullscreen()
    }

    private fun showWebViewOnUi() {
        showWebView()
    }

    private fun showLoadingOnUi() {
        showLoadingOverlay()
    }

    private fun setInteractiveOnUi(interactive: Boolean) {
        setInteractive(interactive)
    }

    /**
     * Hides the action bar and portal header and lets content draw behind the system bars, then
     * hides the bars. On API 30 and above this uses the insets controller; below that it uses the
     * legacy flags.
     */
    private fun enterFullscreen() {
        val actionBar = activity.supportActionBar
        actionBar?.hide()
        layoutPortal.visibility = View.GONE
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            activity.window?.setDecorFitsSystemWindows(false)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            webView.windowInsetsController?.apply {
                hide(
                    android.view.WindowInsets.Type.systemBars()
                        or android.view.WindowInsets.Type.statusBars()
                        or android.view.WindowInsets.Type.navigationBars()
                )
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            webView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
            )
        }
    }

    /**
     * Below API 30 this keeps navigation hidden in sticky immersive mode and drops only the
     * fullscreen flag, so only the status bar returns.
     */
    private fun exitFullscreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            webView.windowInsetsController?.apply {
                show(android.view.WindowInsets.Type.systemBars() or android.view.WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            webView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
            )
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            activity.window?.setDecorFitsSystemWindows(true)
        }
        val actionBar = activity.supportActionBar
        // layoutPortal is shown only when supportActionBar is non-null.
        if (actionBar != null) {
            layoutPortal.visibility = View.VISIBLE
            actionBar.show()
            actionBar.setShowHideAnimationEnabled(true)
        }
    }

    private fun showWebView() {
        webView.visibility = View.VISIBLE
        layoutLoading.visibility = View.INVISIBLE
    }

    private fun setInteractive(interactive: Boolean) {
        webView.isClickable = interactive
        webView.isLongClickable = interactive
        layoutReconnecting.visibility = if (interactive) View.VISIBLE else View.GONE
    }

    private fun showLoadingOverlay() {
        // INVISIBLE keeps the WebView's layout size while the overlay covers it.
        webView.visibility = View.INVISIBLE
        layoutLoading.visibility = View.VISIBLE
    }

    private fun observeLayout() {
        webView.viewTreeObserver.addOnGlobalLayoutListener {
            handleLayoutChange()
        }
    }

    /**
     * Outside full screen the WebView is not resized, so its height stays as it is while a popup
     * is shown.
     */
    private fun handleLayoutChange() {
        if (!getFullScreen()) {
            return
        }

        val visibleBounds = Rect().apply {
            webView.getWindowVisibleDisplayFrame(this)
        }
        val rootView = contentLayout.rootView
        // Measures the pixels between the bottom of the visible frame and the bottom of the root
        // view. For example, a 2000 px root whose visible frame ends at 1200 gives 800. That is
        // above the 300 px threshold, so the WebView height becomes 1200.
        val distance = rootView.height - visibleBounds.bottom
        val params = webView.layoutParams
        // Shrink the web view while more than 15% of the root height is covered at the bottom
        if (distance > rootView.height * 0.15) {
            // These checks skip reassigning layoutParams when the height already matches, since
            // each assignment requests another layout and fires this listener again.
            if (params.height != rootView.height - distance) {
                params.height = rootView.height - distance
                webView.layoutParams = params
            }
        } else if (params.height != rootView.height) {
            params.height = rootView.height
            webView.layoutParams = params

            // Restoring the full height also reasserts full screen, which posts enterFullscreen to
            // hide the bars again.
            setFullScreen(true)
        }
    }
}
