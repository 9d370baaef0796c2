package io.torbemex.slotcom

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Message
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun deepLinksBackButtonAndLinks() {
        val host = PortalHost()
        host.start()
        val activity = host.main.get()
        val webView = host.webView

        // Job 6: a link opened through the splash while the app runs is sent once, then the values are cleared
        val links = host.open("https://www.primary.example/?redeem=R1&resetPasswordToken=P1&emailConfirmationToken=E1")
        assertEquals(1, links.size)
        assertTrue(links[0].endsWith("""('onDeepLink', null, '{"redeemCode":"R1","resetPasswordToken":"P1","emailConfirmationToken":"E1"}');"""))
        assertTrue(host.open("https://www.primary.example/").isEmpty())

        // Job 7: Back goes to the portal, or closes a popup
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.settle().single().endsWith("('onBackButton', null, '{}');"))
        val chrome = shadowOf(webView).webChromeClient
        val transport = WebView(activity).WebViewTransport()
        chrome.onCreateWindow(webView, false, true, Message.obtain(android.os.Handler(activity.mainLooper), 0, transport))
        val popup = transport.webView
        assertEquals(activity.findViewById<android.view.ViewGroup>(R.id.mainLayout), popup.parent)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.settle().isEmpty())
        assertNull(popup.parent)

        // Job 8: external hosts and other schemes open outside, the portal's own links stay, redeem links go to the portal
        val client = shadowOf(webView).webViewClient
        for (url in listOf("https://play.google.com/store/apps/details?id=x", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, webRequest(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, webRequest("https://www.primary.example/lobby")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("https://www.primary.example/gift?redeem=R2")))
        assertTrue(host.settle().single().contains(""""redeemCode":"R2""""))
        // The Facebook read dialog hands back to the page that opened it
        client.onPageFinished(webView, "https://m.facebook.com/dialog/read?refsrc=https%3A%2F%2Fwww.primary.example%2Fshare")
        assertEquals("https://www.primary.example/share", shadowOf(webView).lastLoadedUrl)

        // The file chooser opens the picker and answers the page when it closes
        var chosen: Array<Uri>? = arrayOf()
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)

        // Job 7: a rotation (with a keyboard change) keeps the one main screen: no reload, echo answered once
        val loaded = shadowOf(webView).lastLoadedUrl
        host.main.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            keyboard = Configuration.KEYBOARD_QWERTY
        })
        assertSame(activity, host.main.get())
        assertEquals(1, host.send("echo", "r1").size)
        assertEquals(loaded, shadowOf(webView).lastLoadedUrl)
        // The page's finishApp leaves the app
        host.send("finishApp", "r2")
        assertTrue(activity.isFinishing)
    }
}
