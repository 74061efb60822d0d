package com.zentania.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.WebViewClientCompat
import com.zentania.app.bridge.ShellInfo
import com.zentania.app.bridge.ShellRuntime
import com.zentania.app.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.device.Phone

/** Jobs 2 to 9: open, bridge, session, deep links, links, back, page cache. */
class WebShellTest : AppTest() {
    /**
     * Phone records the WebView from the app's loadUrl or message-listener hook, so this throws
     * until MainActivity has set the page up.
     */
    private val web: WebView get() = phone.web!!
    /**
     * The script most recently passed to evaluateJavascript, as Robolectric's shadow records it.
     */
    private val lastScript: String? get() = shadowOf(web).lastEvaluatedJavascript
    private fun view(id: Int): View = phone.top!!.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private val base: String get() = server.baseUrl()

    @Test
    fun openLoadsServerWithBridgeAndHidesOverlay() {
        start().launch()
        assertEquals("$base/", shadowOf(web).lastLoadedUrl)
        val script = phone.scripts.single()
        assertEquals(ShellInfo.bootstrapScript(), script.source)
        assertTrue(script.source.contains("window, 'dadaNativeInfo'") && script.source.contains(ShellInfo.payload()))
        assertEquals(setOf(base), script.origins)
        assertEquals(View.GONE, view(R.id.bootOverlay).visibility)
        // SYNC_JS runs after the finished load.
        assertEquals(MainActivity.SYNC_JS, lastScript)
    }

    @Test
    fun loadErrorShowsRetryThatReloads_slowLoadSaysSo_missingFeaturesLoadNothing() {
        start()
        // With the server down, Phone's fetch throws, so the load ends with onReceivedError and
        // the overlay keeps showing the failure text.
        server.stop()
        phone.launch()
        assertEquals(View.VISIBLE, view(R.id.bootOverlay).visibility)
        assertEquals("加载失败，请检查网络后重试", text(R.id.bootText))
        var loads = 0
        val play = ShellRuntime.loadUrl
        // Wraps the current hook so the retry is counted and its load still plays out.
        ShellRuntime.loadUrl = { w, u -> loads++; play(w, u) }
        phone.tap("重试")
        assertEquals(1, loads)
        phone.close()

        // A load still up after 12 s.
        ShellRuntime.loadUrl = { _, _ -> }
        phone.launch()
        assertEquals(phone.app.getString(R.string.boot_loading), text(R.id.bootText))
        // Advances the looper clock by 12 s without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("网络较慢，仍在加载…", text(R.id.bootText))
        assertEquals(View.VISIBLE, view(R.id.bootRetry).visibility)
        phone.close()

        // A new Phone installs its own hooks again, replacing the no-op loadUrl above; with
        // features off, `featureSupported` answers false.
        val device = Phone(base)
        device.featuresOn = false
        device.launch()
        // No WebView was ever handed to the hooks, because nothing loaded.
        assertEquals(null, device.web)
        assertTrue(device.texts(device.dialog!!.window!!.decorView).contains("需要更新系统组件"))
    }

    @Test
    fun helloRepliesWithPayload() {
        start().launch()
        // Delivered through the app's listener as a main-frame message from the server origin;
        // replies are collected in `phone.replies`.
        phone.page("""{"type":"hello"}""")
        assertEquals(
            """{"type":"init","platform":"android","version_code":10,"caps":["native_push","app_update","version_gate","push_permissions"]}""",
            phone.replies.single(),
        )
    }

    @Test
    fun authStoresSessionAndChecksVersionOnlyOnChange() {
        start().launch()
        // An empty token stores no session.
        phone.page("""{"type":"auth","token":""}""")
        assertNull(store.sessionToken)
        signIn(owner = true)
        assertEquals(TOKEN, store.sessionToken)
        assertTrue(store.isOwner)
        assertEquals(base, store.pageSessionOrigin)
        assertTrue(phone.service != null)
        // The version check reaches the server asynchronously, so this polls for up to 10 s.
        assertTrue(phone.waitFor { requests("GET /api/app/version") == 1 })
        phone.page("""{"type":"auth","token":"$TOKEN","is_owner":true}""")
        // Half a second gives a repeated check time to arrive; the count staying at 1 shows the
        // same token triggers none.
        phone.wait(0.5)
        assertEquals(1, requests("GET /api/app/version"))

        // Another account: push state and the pending beta are dropped, and a new check runs.
        store.pendingBetaApkPath = "/x.apk"
        store.ntfyLastId = "m9"
        phone.page("""{"type":"auth","token":"other-token","is_owner":false}""")
        assertNull(store.pendingBetaApkPath)
        assertNull(store.ntfyLastId)
        assertTrue(phone.waitFor { requests("GET /api/app/version") == 2 })
    }

    @Test
    fun storedSessionIsCarriedToUnboundPageOnce() {
        start()
        store.sessionToken = TOKEN
        phone.launch()
        // Index 0 is the bootstrap script; the session-carry script is added after it.
        val carry = phone.scripts[1]
        assertEquals(ShellInfo.sessionCarryScript(TOKEN), carry.source)
        // The handler Phone returned for this script was called, so the app took the script away
        // again.
        assertTrue(carry.removed)
        assertEquals(base, store.pageSessionOrigin)
        phone.restart()
        // Bootstrap and carry from the first launch, plus only the bootstrap after the restart: 2
        // + 1 = 3.
        assertEquals(3, phone.scripts.size)
    }

    @Test
    fun logoutClearsSessionAndStopsPush() {
        start().launch()
        signIn()
        phone.page("""{"type":"logout"}""")
        assertNull(store.sessionToken)
        assertNull(phone.service)
    }

    @Test
    fun deepLinksLoadOrHandOverItemFromTrustedAndLegacyHostsOnly() {
        // The space in the item value is percent-encoded in the loaded URL.
        start().launch(Intent(Intent.ACTION_VIEW, Uri.parse("$base/?item=a b")))
        assertEquals("$base/?item=a%20b", shadowOf(web).lastLoadedUrl)
        // Delivered once the page is up, until the page says it opened it.
        assertTrue(lastScript!!.contains("window.dadaOpenItem(\"a b\")"))
        // Not confirmed: delivered again on resume; confirmed: not.
        var answer = shadowOf(web).lastEvaluatedJavascriptCallback
        phone.pause(); phone.resume()
        assertTrue(answer !== shadowOf(web).lastEvaluatedJavascriptCallback)
        // The page reports it opened the item.
        phone.js("true")
        answer = shadowOf(web).lastEvaluatedJavascriptCallback
        phone.pause(); phone.resume()
        assertTrue(answer === shadowOf(web).lastEvaluatedJavascriptCallback)

        phone.open("https://legacy-app.example/?item=7")
        assertTrue(lastScript!!.contains("dadaOpenItem(\"7\")"))
        // Confirms item 7 so that it is not redelivered in place of the next one.
        phone.js("true")
        phone.open("https://elsewhere.example/?item=8")
        assertFalse(lastScript!!.contains("\"8\""))
    }

    @Test
    fun linksStayOpenOutsideOrAreDropped() {
        start().launch()
        // The app does not override a same-origin link, so Phone loads it and plays the load.
        phone.link("$base/?tab=2")
        assertEquals("$base/?tab=2", web.url)
        assertTrue(server.requests.contains("GET /?tab=2"))
        assertEquals(View.GONE, view(R.id.bootOverlay).visibility)
        phone.link("https://elsewhere.example/a")
        // Neither link changes the WebView: the https link goes to an outside activity and `tel:`
        // is not started at all.
        phone.link("tel:123")
        assertEquals("$base/?tab=2", web.url)
        assertEquals(listOf("https://elsewhere.example/a"), phone.outside.map { it.dataString })
    }

    @Test
    fun backClosesOverlayThenHistoryThenLeaves() {
        start().launch()
        phone.link("$base/?tab=2")
        // The first back press only asks the page to close an overlay.
        phone.back()
        assertEquals(MainActivity.CLOSE_OVERLAY_JS, lastScript)
        // "true" means the page closed something, so the URL stays.
        phone.js("true")
        assertEquals("$base/?tab=2", web.url)
        phone.back()
        // "false" falls through to WebView history, back to the first page Phone recorded.
        phone.js("false")
        assertEquals("$base/", web.url)
        phone.back()
        // With no history left the activity finishes, and Phone's settle removes it.
        phone.js("false")
        assertTrue(phone.activities.isEmpty())
    }

    @Test
    fun pageCacheServesStoredDocumentAndRefreshesWhenDue() {
        start().launch()
        // The WebView's own load plus a second fetch of the document by the app.
        assertTrue(phone.waitFor { requests("GET /") == 2 })
        phone.restart()
        val client = shadowOf(web).webViewClient as WebViewClientCompat
        // After the restart the root document is answered from the cache instead of the network.
        val cached = client.shouldInterceptRequest(web, Phone.PageRequest("$base/"))!!
        assertEquals(200, cached.statusCode)
        assertEquals(stubs.server.StubServer.CSP, cached.responseHeaders["Content-Security-Policy"])
        assertEquals("no-store", cached.responseHeaders["Cache-Control"])
        assertEquals("<html><body>page</body></html>", cached.data.readBytes().decodeToString())
        // Only the root document is stored, so other paths are not intercepted.
        assertNull(client.shouldInterceptRequest(web, Phone.PageRequest("$base/other")))

        // The restart's own refresh, then none on a resume within 30 min, one after.
        assertTrue(phone.waitFor { requests("GET /") == 3 })
        // The short real-time wait leaves room for a refresh that should not happen.
        phone.pause(); phone.resume(); phone.wait(0.3)
        assertEquals(3, requests("GET /"))
        val prefs = phone.app.getSharedPreferences("page_cache", 0)
        // Moves the last fetch 31 minutes back, past the 30-minute window; commit writes before
        // the resume reads it.
        prefs.edit().putLong("fetched_at", System.currentTimeMillis() - 31 * 60_000L).commit()
        phone.pause(); phone.resume()
        assertTrue(phone.waitFor { requests("GET /") == 4 })
    }
}
