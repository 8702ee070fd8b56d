/*
 * Checks the game screen under Robolectric by launching it with the extras the home screen sends
 * and calling its WebView client and chrome client directly through their shadows. The helpers
 * find views by id or by shown text each time they are read, so after a retry they reach the new
 * WebView. request builds a fake WebResourceRequest whose main-frame and gesture flags steer the
 * client's decisions. The tests cover which launch addresses are accepted, the toolbar, the
 * cookies and injected styles, navigation and ad blocking, recovery from failures and the order in
 * which back undoes things.
 */
package com.ixbevan.borough

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * An /arcade/ address, so its finished pages get the full-screen styles as well as the base
     * rule.
     */
    private val game = "https://games.example/arcade/derby"

    /** Starts the game screen as the home screen does: an Intent with "url" and "title". */
    private fun launch(url: String? = game, title: String? = "Wreckyard") = Robolectric.buildActivity(
        GameActivity::class.java, Intent(context, GameActivity::class.java).putExtra("url", url).putExtra("title", title)
    ).setup()

    /**
     * Looked up on every read, so after a retry it returns the replacement WebView.
     */
    private val GameActivity.web get() = requireViewById<WebView>(R.id.game_webview)
    private val GameActivity.client get() = shadowOf(web).webViewClient
    /**
     * Tied to the layout: it climbs two parents from the back button and takes the second child as
     * the progress view.
     */
    private val GameActivity.progress get() = (requireViewById<View>(R.id.game_back).parent.parent as android.view.ViewGroup).getChildAt(1)

    /** The shown view whose text or description holds [text], or null. */
    private fun GameActivity.shown(text: String) = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        .firstOrNull { it.isShown }

    /**
     * Only the address and the main-frame and gesture flags vary; every request is a GET with no
     * headers and never a redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Each rejected address differs in one part: none at all, a host that only begins with the
     * games host, plain http, another port, and a user-info part; the screen must finish before
     * building its toolbar.
     */
    @Test fun aMissingOrOffHostUrlClosesBeforeAnyView() {
        for (url in listOf(null, "https://games.example.evil.test/", "http://games.example/", "https://games.example:8443/", "https://me@games.example/")) {
            val screen = launch(url).get()
            assertTrue(url, screen.isFinishing)
            assertNull(screen.findViewById(R.id.game_back))
        }
        // Port 443 is the https default, so naming it still matches the games host.
        assertFalse(launch("https://games.example:443/games/daily-sudoku").get().isFinishing)
    }

    @Test fun toolbarShowsTheTitleSharesTheTrustedUrlAndGoesBack() {
        // With no title the toolbar falls back to the app's name.
        assertNotNull(launch(title = null).get().shown("Boplet"))
        val screen = launch().get()
        assertNotNull(screen.shown("Wreckyard"))
        // An off-host page shares the launch address instead of its own, while an on-host page
        // shares its own address.
        for ((page, shared) in listOf("https://elsewhere.test/" to game, "https://games.example/arcade/pulse" to "https://games.example/arcade/pulse")) {
            screen.web.loadUrl(page)
            screen.shown("Share game")!!.performClick()
            val chooser = shadowOf(screen).nextStartedActivity
            @Suppress("DEPRECATION") val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(shared, sent.getStringExtra(Intent.EXTRA_TEXT))
        }
        screen.requireViewById<View>(R.id.game_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test fun thePageLoadsWithThePreferencesAndFinishedTrustedPagesGetTheStyles() {
        // commit writes synchronously, so the favourite is saved before the screen reads it.
        context.getSharedPreferences("borough", 0).edit().putStringSet("favourites", setOf("/arcade/derby")).commit()
        val screen = launch().get()
        assertEquals(game, shadowOf(screen.web).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://games.example")
        // The animator scale is left at its default, so quiet is off and gives quiet=0; a single
        // favourite joins to just its path.
        assertTrue(cookies, "favourites=/arcade/derby" in cookies && "quiet=0" in cookies)
        // An off-host finished page gets no script and leaves the progress view visible.
        screen.client.onPageFinished(screen.web, "https://elsewhere.test/arcade/derby")
        assertNull(shadowOf(screen.web).lastEvaluatedJavascript)
        assertEquals(View.VISIBLE, screen.progress.visibility)
        screen.client.onPageFinished(screen.web, game)
        assertTrue(shadowOf(screen.web).lastEvaluatedJavascript.contains("header,nav,footer{display:none!important}") &&
            shadowOf(screen.web).lastEvaluatedJavascript.contains("100vh"))
        assertEquals(View.GONE, screen.progress.visibility)
        // A /games/ page gets only the base rule, without the full-screen sizes.
        screen.client.onPageFinished(screen.web, "https://games.example/games/daily-sudoku")
        assertFalse(shadowOf(screen.web).lastEvaluatedJavascript.contains("100vh"))
    }

    @Test fun navigationKeepsToTheHostAndOffersSignInOutside() {
        val screen = launch().get()
        val client = screen.client
        // false lets the WebView load on-host pages, whether top-level or framed.
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://games.example/arcade/pulse")))
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://games.example/frame", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://elsewhere.test/frame", mainFrame = false)))
        // Off-host top-level navigation is blocked, and without a user gesture nothing is started
        // outside.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://elsewhere.test/")))
        assertNull(shadowOf(screen).nextStartedActivity)
        // With a gesture the address is handed to another app.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://elsewhere.test/", gesture = true)))
        assertEquals(Uri.parse("https://elsewhere.test/"), shadowOf(screen).nextStartedActivity.data)
        // The sign-in path is blocked and a dialog asks first; its positive button opens the
        // host's login page outside the app.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://games.example/signin-with-google")))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Google account", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("https://games.example/login"), shadowOf(screen).nextStartedActivity.data)
        assertFalse(screen.isFinishing)
        // Navigating to the host's root closes the screen.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://games.example/")))
        assertTrue(screen.isFinishing)
    }

    @Test fun adHostsAndTheirSubdomainsGetAnEmptyResponse() {
        val screen = launch().get()
        for (url in listOf("https://doubleclick.net/a", "https://ads.g.doubleclick.net/a", "https://pagead2.googlesyndication.com/a")) {
            // read() returning -1 means the replacement response has an empty body; the listed
            // hosts and their subdomains are all blocked.
            assertEquals(-1, screen.client.shouldInterceptRequest(screen.web, request(url))!!.data.read())
        }
        // A host that only ends with a listed name, with no dot before it, is let through, as is
        // the game itself.
        assertNull(screen.client.shouldInterceptRequest(screen.web, request("https://notdoubleclick.net/a")))
        assertNull(screen.client.shouldInterceptRequest(screen.web, request(game)))
    }

    @Test fun failuresShowTheOverlayAndRetryLoadsInANewWebView() {
        val screen = launch().get()
        val first = screen.web
        // A failed sub-resource shows no overlay; only main-frame failures do.
        screen.client.onReceivedError(first, request("https://games.example/a.png", mainFrame = false), null)
        assertNull(screen.shown("Retry"))
        screen.client.onReceivedHttpError(first, request(game), WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null))
        assertNotNull(screen.shown("Back to games"))
        screen.shown("Retry")!!.performClick()
        // Retry replaces the WebView instead of reloading it, and loads the launch address again.
        assertNotSame(first, screen.web)
        assertEquals(game, shadowOf(screen.web).lastLoadedUrl)
        assertNull(screen.shown("Retry"))
        // Returning true reports the lost renderer as handled; the dead WebView is removed and the
        // overlay offers Retry.
        assertTrue(screen.client.onRenderProcessGone(screen.web, null))
        assertNull(screen.findViewById(R.id.game_webview))
        screen.shown("Retry")!!.performClick()
        assertEquals(game, shadowOf(screen.web).lastLoadedUrl)
    }

    @Test fun backLeavesFullscreenThenHistoryThenCloses() {
        val controller = launch()
        // Entries pushed before recreating give the new WebView a history to go back through.
        listOf(game, "https://games.example/arcade/pulse").forEach(shadowOf(controller.get().web)::pushEntryToHistory)
        val screen = controller.recreate().get()
        assertTrue(screen.web.canGoBack())
        val chrome = shadowOf(screen.web).webChromeClient
        val hidden = mutableListOf<String>()
        chrome.onShowCustomView(View(screen)) { hidden += "first" }
        // A second custom view requested while one shows is refused at once through its own
        // callback.
        chrome.onShowCustomView(View(screen)) { hidden += "second" }
        assertEquals(listOf("second"), hidden)
        // Full screen hides the toolbar title.
        assertNull(screen.shown("Wreckyard"))
        val back = screen.requireViewById<View>(R.id.game_back)
        // Back first leaves full screen through the first view's callback and brings the title
        // back.
        back.performClick()
        assertEquals(listOf("second", "first"), hidden)
        assertNotNull(screen.shown("Wreckyard"))
        // Then back steps through the history, and with none left it closes the screen.
        back.performClick()
        assertEquals(game, screen.web.url)
        assertFalse(screen.isFinishing)
        back.performClick()
        assertTrue(screen.isFinishing)
        var denied = false
        // A camera request from the game's own origin is still denied.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(game)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) {}
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }
}
