package stubs.device

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import com.zentania.app.Config
import com.zentania.app.bridge.ShellRuntime
import com.zentania.app.data.SecureStore
import com.zentania.app.push.NtfyPushService
import com.zentania.app.ui.BlockedUpdateActivity
import com.zentania.app.ui.MainActivity
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/**
 * The device stand-in: plays the phone and the WebView renderer for the app running in
 * Robolectric. It replaces ShellRuntime's WebView boundaries (the page side of the bridge, the
 * document-start scripts and the page loads, fetched from the server with the app's WebViewClient
 * told of each step), starts the activities and services that the app starts, as the system
 * would, and gives the installed app the signing certificate of `stubs/device/app-signing.p12`.
 */
class Phone(val server: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    var featuresOn = true

    class Script(val source: String, val origins: Set<String>) {
        var removed = false
    }

    /** Document-start scripts the app added, in order. */
    val scripts = mutableListOf<Script>()
    var listener: WebViewCompat.WebMessageListener? = null
    var web: WebView? = null

    /** Messages the app posted back to the page. */
    val replies = mutableListOf<String>()

    /** Intents of activities outside the app that the app started (browser, settings, installer). */
    val outside = mutableListOf<Intent>()
    val activities = ArrayDeque<ActivityController<out Activity>>()
    var service: ServiceController<NtfyPushService>? = null
    /** The system's permission dialog, while it waits for `grant` or `deny`. */
    private var permissionRequest: Intent? = null
    private var serviceStarts = 0

    init {
        Config.debugServerOverride = server
        ShellRuntime.featureSupported = { featuresOn }
        ShellRuntime.injectDocStart = { _, source, origins ->
            val script = Script(source, origins).also { scripts += it }
            ScriptHandler { script.removed = true }
        }
        ShellRuntime.addMsgListener = { w, _, _, l ->
            web = w
            listener = l
        }
        ShellRuntime.loadUrl = { w, url ->
            web = w
            w.loadUrl(url)
            Handler(Looper.getMainLooper()).post { playLoad(w, url) }
        }
        installSigningCertificate()
    }

    private fun installSigningCertificate() {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(stubFile("device/app-signing.p12")).use { ks.load(it, "stubpass".toCharArray()) }
        val signature = Signature(ks.getCertificate("dada").encoded)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(signature)
        info.signingInfo = SigningInfo(SigningDetails(arrayOf(signature), SigningDetails.SignatureSchemeVersion.JAR))
    }

    // ---- the page ---------------------------------------------------------------------------

    class PageRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** A main-frame load: the cache hook first, else the network; the client hears each step. */
    fun playLoad(w: WebView, url: String) {
        val client = shadowOf(w).webViewClient as? WebViewClientCompat ?: return
        val request = PageRequest(url)
        // A new page adds a history entry; loading the current page again does not.
        if (w.copyBackForwardList().currentItem?.url != url) shadowOf(w).pushEntryToHistory(url)
        client.onPageStarted(w, url, null)
        val status = try {
            client.shouldInterceptRequest(w, request)?.statusCode ?: fetch(url)
        } catch (e: Exception) {
            client.onReceivedError(w, request, object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
                override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
            })
            client.onPageFinished(w, url)
            return
        }
        if (status >= 400) {
            client.onReceivedHttpError(w, request, WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null))
        } else {
            client.onPageCommitVisible(w, url)
        }
        shadowOf(w).webChromeClient?.onProgressChanged(w, 100)
        client.onPageFinished(w, url)
    }

    private fun fetch(url: String): Int {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        return try {
            c.responseCode.also { (if (it < 400) c.inputStream else c.errorStream)?.use { s -> s.readBytes() } }
        } finally {
            c.disconnect()
        }
    }

    /** The page posts [json] on `dadaNative` from the main frame of the server origin. */
    fun page(json: String) {
        val w = web ?: error("no page")
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                replies += message
            }

            override fun postMessage(arrayBuffer: ByteArray) {
                replies += String(arrayBuffer)
            }
        }
        (listener ?: error("no message listener")).onPostMessage(w, WebMessageCompat(json), Uri.parse(server), true, reply)
        settle()
    }

    /** The page follows a link to [url] in the main frame: the WebView goes there unless the app takes it. */
    fun link(url: String) {
        val w = web ?: error("no page")
        val client = shadowOf(w).webViewClient as WebViewClientCompat
        if (!client.shouldOverrideUrlLoading(w, PageRequest(url))) {
            w.loadUrl(url)
            playLoad(w, url)
        }
        settle()
    }

    /** The page's answer to the last script the app evaluated with a callback. */
    fun js(value: String) {
        val w = web ?: error("no page")
        (shadowOf(w).lastEvaluatedJavascriptCallback ?: error("no script waits for an answer")).onReceiveValue(value)
        settle()
    }

    // ---- the system -------------------------------------------------------------------------

    val top: Activity? get() = activities.lastOrNull()?.get()

    private fun state(a: Activity) = (a as LifecycleOwner).lifecycle.currentState

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        intent.setClass(app, MainActivity::class.java)
        startActivity(intent)
        settle()
    }

    /** A VIEW intent for [url], as a link tapped elsewhere. */
    fun open(url: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun startActivity(intent: Intent) {
        val cls = intent.component?.className
        val existing = activities.firstOrNull { it.get().javaClass.name == cls }
        when {
            cls == MainActivity::class.java.name && existing != null -> {
                while (activities.last() !== existing) finishTop()
                (existing as ActivityController<MainActivity>).pause().newIntent(intent).resume()
            }
            cls == MainActivity::class.java.name -> push(Robolectric.buildActivity(MainActivity::class.java, intent))
            cls == BlockedUpdateActivity::class.java.name -> {
                // CLEAR_TOP: the screens above an open block screen close, and it starts anew.
                if (existing != null) {
                    while (activities.last() !== existing) finishTop()
                    finishTop()
                }
                push(Robolectric.buildActivity(BlockedUpdateActivity::class.java, intent))
            }
            intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                // The system's permission dialog over the screen that asked.
                permissionRequest = intent
                activities.lastOrNull()?.let { if (state(it.get()).isAtLeast(Lifecycle.State.RESUMED)) it.pause() }
            }
            else -> {
                outside += intent
                activities.lastOrNull()?.let { if (state(it.get()).isAtLeast(Lifecycle.State.RESUMED)) it.pause().stop() }
            }
        }
    }

    private fun push(controller: ActivityController<out Activity>) {
        activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        activities.addLast(controller)
        controller.setup()
    }

    private fun finishTop() {
        val c = activities.removeLast()
        if (!c.get().isFinishing) c.get().finish()
        c.pause().stop().destroy()
    }

    /** Leaves the app for a while (another app on top). */
    fun pause() {
        activities.lastOrNull()?.pause()?.stop()
        settle()
    }

    /** Comes back to the app. */
    fun resume() {
        activities.lastOrNull()?.let { if (!state(it.get()).isAtLeast(Lifecycle.State.STARTED)) it.restart() }
        activities.lastOrNull()?.resume()
        settle()
    }

    fun back() {
        (top as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        settle()
    }

    /** The activity finished, then started again from the launcher. */
    fun restart() {
        while (activities.isNotEmpty()) finishTop()
        web = null
        listener = null
        launch()
    }

    /** Answers the pending permission request as the system does: a result for the request, then the screen resumes. */
    fun answerPermission(granted: Boolean) {
        val activity = top ?: error("no activity")
        val request = permissionRequest ?: error("no permission request")
        permissionRequest = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (granted) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        resume()
    }

    /** A reboot (or, with MY_PACKAGE_REPLACED, an app update): the process ends, then the broadcast. */
    fun boot(action: String = Intent.ACTION_BOOT_COMPLETED) {
        close()
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        settle()
    }

    fun set(what: String, value: String) {
        val on = value == "on"
        when (what) {
            "manufacturer" -> ShadowBuild.setManufacturer(value)
            "battery-exempt" -> shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, on)
            "install-permission" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(on)
            "webview-features" -> featuresOn = on
            else -> error("unknown setting $what")
        }
    }

    /** Runs what is due on the main looper and delivers the activities and services started. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                deliverService(intent)
            }
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                startActivity(intent)
            }
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) stopService() }
            if (activities.lastOrNull()?.get()?.isFinishing == true) {
                finishTop()
                activities.lastOrNull()?.let { if (!state(it.get()).isAtLeast(Lifecycle.State.STARTED)) it.restart().resume() }
            }
        }
    }

    private fun deliverService(intent: Intent) {
        if (intent.component?.className != NtfyPushService::class.java.name) return
        val controller = service ?: Robolectric.buildService(NtfyPushService::class.java, intent).create().also { service = it }
        controller.get().onStartCommand(intent, 0, ++serviceStarts)
        if (shadowOf(controller.get()).isStoppedBySelf) stopService()
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    /** Closes the app's screens and service, as when the process ends. */
    fun close() {
        while (activities.isNotEmpty()) finishTop()
        stopService()
        permissionRequest = null
    }

    /** Runs the main looper for [seconds] of real time while the app's own threads work. */
    fun wait(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            settle()
        }
    }

    /** Waits up to [seconds] for [done], running the main looper meanwhile. */
    fun waitFor(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            settle()
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    // ---- what a person sees -----------------------------------------------------------------

    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the button with [text]: the showing dialog's first, else the top screen's. */
    fun tap(text: String) {
        val d = dialog
        val button = (d as? AlertDialog)?.let { a ->
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { a.getButton(it) }.firstOrNull { it.isShown && it.text.toString() == text }
        } ?: top?.window?.decorView?.let { views(it).firstOrNull { v -> v is TextView && v.isShown && v.text.toString() == text } }
        (button ?: error("no button \"$text\"")).performClick()
        settle()
    }

    fun texts(root: View?): List<String> =
        root?.let { views(it) }.orEmpty().filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun show(): String = buildString {
        appendLine("activity: ${top?.javaClass?.simpleName}")
        appendLine("texts: ${texts(top?.window?.decorView)}")
        dialog?.let { appendLine("dialog: ${texts(it.window?.decorView)}") }
        web?.let { w ->
            appendLine("web url: ${w.url}")
            appendLine("last script: ${shadowOf(w).lastEvaluatedJavascript?.replace(Regex("\\s+"), " ")?.trim()?.take(200)}")
        }
        scripts.forEach { appendLine("document-start${if (it.removed) " (removed)" else ""}: ${it.source.lines().firstOrNull { l -> l.isNotBlank() }?.trim()}… for ${it.origins}") }
        replies.forEach { appendLine("reply: $it") }
        notifications.filter { it.channelId == "dada_items" }.forEach {
            val link = it.contentIntent?.let { p -> shadowOf(p).savedIntent?.dataString }
            val picture = if (it.extras.containsKey(Notification.EXTRA_PICTURE)) " | picture" else ""
            appendLine("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} | $link$picture")
        }
        permissionRequest?.let { appendLine("permission asked: ${it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()}") }
        outside.forEach { appendLine("started: ${it.action} ${it.dataString ?: ""} ${it.type ?: ""}".trimEnd()) }
        appendLine("service: ${if (service != null) "NtfyPushService running" else "none"}")
        val s = SecureStore.get(app)
        appendLine("session: token=${s.sessionToken} owner=${s.isOwner} origin=${s.pageSessionOrigin} ntfy=${s.ntfyServer}/${s.ntfyTopic} last=${s.ntfyLastId} floor=${s.forceBlockedMinCode} onboarded=${s.pushOnboarded}")
    }

    /** Runs one command line; returns what it printed. */
    fun command(line: String): String {
        val parts = line.trim().split(" ", limit = 2)
        val arg = parts.getOrElse(1) { "" }
        when (parts[0]) {
            "" -> return ""
            "page" -> page(arg)
            "js" -> js(arg)
            "link" -> link(arg)
            "open" -> open(arg)
            "tap" -> tap(arg)
            "back" -> back()
            "pause" -> pause()
            "resume" -> resume()
            "restart" -> restart()
            "grant" -> answerPermission(true)
            "deny" -> answerPermission(false)
            "boot" -> boot(if (arg == "replaced") Intent.ACTION_MY_PACKAGE_REPLACED else Intent.ACTION_BOOT_COMPLETED)
            "set" -> arg.split(" ", limit = 2).let { set(it[0], it.getOrElse(1) { "" }) }
            "wait" -> wait(arg.toDouble())
            "show" -> return show()
            else -> return "unknown command: ${parts[0]}"
        }
        return "ok"
    }

    companion object {
        /** A file under stubs/, from the project folder or below it. */
        fun stubFile(path: String): File =
            generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/$path") }.first { it.exists() }
    }
}
