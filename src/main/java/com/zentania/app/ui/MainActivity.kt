/*
 * Hosts the web app in a WebView and connects it to native services. configureWebView sets up the
 * clients, and installBridge adds document-start scripts and a message listener limited to the
 * server origin. Only after that can loadApp load the server URL. Page events then drive the flow:
 * commit-visible and main-frame errors drive the boot overlay, and page-finished runs SYNC_JS so
 * the page reports its session to onAuthToken or onLogout, then delivers any pending deep-link
 * item. UpdateManager callbacks and its progress flow drive the update dialogs and the APK
 * hand-off, and an active update block stops loading, item delivery and onboarding. A push
 * onboarding funnel walks through notification, battery and autostart steps using dialogs whose
 * buttons call the companion handlers, and it continues in onResume after a Settings page.
 */
package com.zentania.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.ScriptHandler
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import com.zentania.app.BuildConfig
import com.zentania.app.Config
import com.zentania.app.R
import com.zentania.app.bridge.NativeBridge
import com.zentania.app.bridge.ShellInfo
import com.zentania.app.bridge.ShellRuntime
import com.zentania.app.data.SecureStore
import com.zentania.app.net.DeepLink
import com.zentania.app.net.PageCache
import com.zentania.app.push.NtfyPushService
import com.zentania.app.update.UpdateManager
import com.zentania.app.update.UpdateProgressText
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The single shell activity: hosts the web app in a WebView, drives the top
 * [ProgressBar], sends external links to the system browser, delivers item
 * deep links after load, shows the update dialogs from [UpdateManager], and
 * receives session token / logout and update-check requests over the
 * [NativeBridge].
 */
class MainActivity : AppCompatActivity(), NativeBridge.Handler, UpdateManager.Listener {

    /**
     * Created on first access, so SecureStore receives the activity as its Context only once the
     * activity is already attached.
     */
    private val store by lazy { SecureStore(this) }

    /**
     * Push onboarding funnel; set only while steps are pending. See
     * [PushOnboarding] for the state machine.
     */
    private var onboarding: PushOnboarding? = null

    /** The step whose system prompt / dialog is currently open; null = none open. */
    private var lastPromptedStep: PushOnboarding.Step? = null

    /**
     * Collector of UpdateManager.progress. It is started in onResume and cancelled in onPause, so
     * update dialogs are rendered only while the activity is resumed.
     */
    private var progressJob: Job? = null
    /**
     * Whichever update dialog is currently shown, either the progress dialog or the failure
     * dialog. Other code can read it, but only this class assigns it.
     */
    internal var updateDialog: AlertDialog? = null
        private set
    /**
     * True while updateDialog is the failure dialog. bindProgressDialog checks it to replace that
     * dialog instead of writing into progress views it does not have.
     */
    private var updateDialogFailed: Boolean = false
    /**
     * Views inside the progress dialog's layout. They are set when bindProgressDialog builds the
     * dialog and nulled by dismissUpdateDialog, so they are non-null only while a progress dialog
     * exists.
     */
    private var updStatus: TextView? = null
    private var updBar: ProgressBar? = null
    private var updPercent: TextView? = null
    private var updBytes: TextView? = null

    /** Set when we routed the user to the unknown-sources Settings page for a
     * pending install; on the next resume we hand off instead of re-prompting. */
    private var awaitingInstallPermission = false

    /**
     * Handle of the document-start script that carries the stored token into the page.
     * finishSessionCarry removes it after the first clean trusted load.
     */
    private var sessionCarry: ScriptHandler? = null
    /**
     * True from the moment the carry script is injected until finishSessionCarry runs.
     * onPageFinished checks it so removal happens only once.
     */
    private var sessionCarryPending = false
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private var bootOverlay: View? = null
    private var bootText: TextView? = null
    private var bootRetry: Button? = null
    /**
     * Elapsed-realtime timestamp taken at onCreate. onPageCommitVisible logs the boot time
     * measured from here.
     */
    private var bootStartMs = 0L
    /**
     * Set by showBootError for main-frame failures. While set, commit-visible re-shows the error
     * rather than hiding the overlay, and the session carry is not finished. Retry and
     * hideBootOverlay reset it.
     */
    private var loadError = false
    /**
     * Posted BOOT_SLOW_MS after each loadApp. It is removed when the overlay hides, when an error
     * is shown, and in onDestroy.
     */
    private val bootSlow = Runnable { showBootSlow() }
    // The routed item id (deep link / onNewIntent), delivered to the page after load.
    private var pendingItemId: String? = null
    /**
     * Becomes true once loadApp gets past its bridge check. onNewIntent, onBlockStateChanged and
     * onResume use it to choose between loading the app and only delivering a pending item.
     */
    private var loadedOnce = false
    /**
     * False when the WebView lacks the features the bridge needs. loadApp returns immediately in
     * that case, so the app is never loaded without the bridge.
     */
    private var bridgeReady = false
    /**
     * Incremented in every onPageStarted. deliverPendingItem captures it so that a script result
     * coming back from an earlier page cannot clear the pending id.
     */
    private var pageGeneration = 0
    /**
     * Incremented once per delivery attempt. Only the result of the most recent attempt may clear
     * pendingItemId.
     */
    private var navAttempt = 0
    /**
     * URL of the most recently started main document. deliverPendingItem runs its script only when
     * this URL is trusted.
     */
    private var mainDocUrl: String? = null
    private val pageCache by lazy { PageCache(this) }
    /**
     * Written from shouldInterceptRequest, which WebView calls off the main thread, and read on
     * the main thread in onPageCommitVisible. That cross-thread use is why the field is volatile.
     */
    @Volatile private var servedFromCache = false
    /**
     * Guards the single pageCache.refresh done in onPageFinished. Once set, onResume may also run
     * refreshIfDue.
     */
    private var refreshedThisLaunch = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken before the layout is inflated, so the logged boot time also covers view setup and
        // WebView configuration.
        bootStartMs = SystemClock.elapsedRealtime()
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        bootOverlay = findViewById(R.id.bootOverlay)
        bootText = findViewById(R.id.bootText)
        bootRetry = findViewById(R.id.bootRetry)
        // Retry clears the error state before reloading. Without that, the next commit-visible
        // would show the error again instead of hiding the overlay.
        bootRetry?.setOnClickListener {
            loadError = false
            bootText?.text = getString(R.string.boot_loading)
            it.visibility = View.GONE
            loadApp(intent)
        }

        // Must run before loadApp, because loadApp does nothing until installBridge has set
        // bridgeReady.
        configureWebView()

        // Registered before checkVersionAsync so the result of that check reaches this activity.
        // onDestroy removes the registration.
        UpdateManager.addListener(this)

        // Read before loadApp so the very first load can already carry the id as ?item=.
        DeepLink.extractItemId(intent?.data, DeepLinkPredicate(0, this))
            ?.let { pendingItemId = it }

        // Already blocked: show the update gate instead of checking and loading.
        if (UpdateManager.isBlocked(this)) {
            BlockedUpdateActivity.show(this, "cold_start", true)
        } else {
            UpdateManager.checkVersionAsync(this)
            loadApp(intent)
        }

        // Back first asks the page to close an overlay. If the page does not do that, back goes
        // through WebView history, and only after that does the activity leave.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!::web.isInitialized) {
                    leaveApp()
                    return
                }
                // The callback receives the JSON-encoded script result, so a true return arrives
                // as the string "true". Any other value, including "null" after a script error,
                // falls through to history or leaving.
                web.evaluateJavascript(CLOSE_OVERLAY_JS) { result ->
                    if (result != "true") {
                        if (web.canGoBack()) {
                            web.goBack()
                        } else {
                            leaveApp()
                        }
                    }
                }
            }

            // Disabling this callback makes the dispatcher pass the press to the next handler or
            // to the default finish. Enabling it again means later back presses reach this
            // callback once more.
            private fun leaveApp() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })

        // Start the push onboarding on an unblocked launch.
        if (!UpdateManager.isBlocked(this)) startOnboarding(automatic = false)
    }

    // ---- WebView + bridge --------------------------------------------------

    /**
     * Configures the WebView, its clients, and installs the [NativeBridge].
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // JavaScript and DOM storage are required by the page and its localStorage session. File
        // and content access and extra windows are turned off, so links never spawn a second
        // WebView.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        // The brand background shows behind the page until its content paints.
        web.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_bg))
        ShellRuntime.disableAlgorithmicDarkening(web.settings)

        web.webViewClient = object : WebViewClientCompat() {
            override fun onPageCommitVisible(view: WebView, url: String) {
                // Untrusted pages are ignored here, so external content can never hide the boot
                // overlay.
                if (!Config.isTrustedUrl(this@MainActivity, url)) return
                val ms = SystemClock.elapsedRealtime() - bootStartMs
                Log.i(BOOT_TAG, "commit_visible ms=$ms cache=$servedFromCache")
                if (loadError) showBootError() else hideBootOverlay()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Runs after every finished page. The script returns early on any page where
                // window.dadaNative is absent.
                view.evaluateJavascript(SYNC_JS, null)
                // The carry script is removed only after a trusted load with no error, so a failed
                // first load keeps it in place for the retry.
                if (sessionCarryPending && !loadError && Config.isTrustedUrl(this@MainActivity, url)) {
                    finishSessionCarry()
                }
                deliverPendingItem()

                // Refresh the cached main document once per launch.
                if (!refreshedThisLaunch && Config.isTrustedUrl(this@MainActivity, url)) {
                    refreshedThisLaunch = true
                    pageCache.refresh()
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Invalidates any deliverPendingItem script result that is still in flight for the
                // previous page.
                pageGeneration++
                mainDocUrl = url
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures switch the overlay to its error state. Failures of
                // subresources are ignored.
                if (request.isForMainFrame) showBootError()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // HTTP error statuses count as boot failures only for the main document.
                if (request.isForMainFrame) showBootError()
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Only main-frame GETs whose URL the cache matches are served locally. Returning
                // null lets WebView fetch from the network.
                if (!request.isForMainFrame) return null
                if (!"GET".equals(request.method, ignoreCase = true)) return null
                if (!pageCache.matches(request.url.toString())) return null
                // When no entry is available for this load, the request falls back to the network.
                val entry = pageCache.entryForLoad() ?: return null
                servedFromCache = true
                // The cached body is served with its stored CSP. no-store keeps the WebView's HTTP
                // cache from keeping this substitute response.
                val headers = mapOf(
                    "Content-Security-Policy" to entry.csp,
                    "Cache-Control" to "no-store",
                )
                return WebResourceResponse(
                    "text/html", "utf-8", 200, "OK",
                    headers, ByteArrayInputStream(entry.body)
                )
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Returning false keeps trusted URLs inside the WebView.
                if (Config.isTrustedUrl(this@MainActivity, url)) return false
                // External http(s) links go to another app through ACTION_VIEW. If no app can
                // handle them, the exception is swallowed and nothing opens.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                    }
                }
                // Every untrusted URL is consumed. For example, a tel: link returns true without
                // anything being started.
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar stays visible while progress is below 100. It is hidden once progress
                // reaches 100.
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }

        installBridge()
    }

    private fun installBridge() {
        // Both features are required. Without them a dialog explains the need for an update, and
        // bridgeReady stays false, so loadApp never loads the page.
        if (!ShellRuntime.featureSupported("WEB_MESSAGE_LISTENER") ||
            !ShellRuntime.featureSupported("DOCUMENT_START_SCRIPT")
        ) {
            bridgeReady = false
            AlertDialog.Builder(this)
                .setTitle("需要更新系统组件")
                .setMessage("本机的 Android System WebView 版本过旧，无法提供安全的原生通道。请在应用商店更新「Android System WebView」后重试。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        bridgeReady = true

        val serverOrigin = Config.serverUrl(this)
        // A single origin rule: the document-start scripts and the message listener apply only to
        // documents from the server origin.
        val rules = setOf(serverOrigin)
        // Injected before any page script runs, so the page can rely on it from its very first
        // line.
        ShellRuntime.injectDocStart(web, ShellInfo.bootstrapScript(), rules)

        val token = store.sessionToken
        // needsSessionCarry returns false for a null or empty token, so the token is non-null
        // inside this branch.
        if (needsSessionCarry(token, store.pageSessionOrigin, serverOrigin)) {
            sessionCarry = ShellRuntime.injectDocStart(web, ShellInfo.sessionCarryScript(token!!), rules)
            sessionCarryPending = true
        }

        // NativeBridge parses each message and calls back into this activity through
        // NativeBridge.Handler.
        val nativeBridge = NativeBridge(this)
        // Only main-frame messages from the server origin reach the bridge.
        ShellRuntime.addMsgListener(
            web,
            "dadaNative",
            rules,
            WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, replyProxy ->
                if (isMainFrame && sameOrigin(sourceOrigin, serverOrigin)) {
                    // Checked again beyond the origin rules: only main-frame messages whose source
                    // matches the server's scheme, host and port are forwarded. "dadaNative" is
                    // the object SYNC_JS posts to.
                    nativeBridge.onMessage(message, replyProxy)
                }
            }
        )
    }

    private fun sameOrigin(uri: Uri?, base: String): Boolean {
        if (uri == null) return false
        return try {
            val baseUri = URI(base)
            uri.scheme == baseUri.scheme && uri.host == baseUri.host && uri.port == baseUri.port
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Loads the web app once the bridge is installed. A pending item id is passed
     * as an `?item=` query parameter; otherwise the server root is loaded.
     */
    private fun loadApp(intent: Intent?) {
        // Returns silently without the bridge, and loadedOnce stays false.
        if (!bridgeReady) return
        loadedOnce = true
        // The id is read but not cleared here. Only deliverPendingItem clears it, once the page
        // confirms it opened the item.
        val itemId = pendingItemId
        val server = Config.serverUrl(this)
        // Removing before posting restarts the slow-load timer, so repeated loads never stack
        // several timers.
        web.removeCallbacks(bootSlow)
        web.postDelayed(bootSlow, BOOT_SLOW_MS)
        // Uri.encode escapes reserved characters, so an id of "a b/c" becomes ?item=a%20b%2Fc.
        ShellRuntime.loadUrl(web, if (itemId != null) {
            "$server/?item=${Uri.encode(itemId)}"
        } else {
            "$server/"
        })
    }

    private fun hideBootOverlay() {
        web.removeCallbacks(bootSlow)
        loadError = false
        bootOverlay?.visibility = View.GONE
        // Resets the text so a later showBootSlow starts again from the normal loading message.
        bootText?.text = getString(R.string.boot_loading)
        bootRetry?.visibility = View.GONE
    }

    private fun showBootError() {
        web.removeCallbacks(bootSlow)
        loadError = true
        bootOverlay?.visibility = View.VISIBLE
        bootText?.text = "加载失败，请检查网络后重试"
        bootRetry?.visibility = View.VISIBLE
    }

    private fun showBootSlow() {
        // A slow notice never overwrites an error message, and it does nothing once the overlay is
        // hidden. It shows Retry early for a stalled load.
        if (loadError) return
        if (bootOverlay?.visibility != View.VISIBLE) return
        bootText?.text = "网络较慢，仍在加载…"
        bootRetry?.visibility = View.VISIBLE
    }

    private fun finishSessionCarry() {
        sessionCarryPending = false
        try {
            // A failure to remove the script is ignored. The field and the pending flag are
            // cleared either way.
            sessionCarry?.remove()
        } catch (_: Exception) {
        }
        sessionCarry = null
        // Records that the page session is now bound to this server URL. needsSessionCarry then
        // stays false on later launches until the server URL changes.
        store.setPageSessionOrigin(Config.serverUrl(this))
    }

    /**
     * Delivers a routed item id to the loaded trusted page and clears it once the
     * page confirms it opened the item. Safe to call repeatedly; a no-op until
     * the app has loaded and while an update block is active.
     */
    private fun deliverPendingItem() {
        val itemId = pendingItemId ?: return
        if (!loadedOnce) return
        if (UpdateManager.isBlocked(this)) return
        val pageUrl = mainDocUrl ?: return
        if (!Config.isTrustedUrl(this, pageUrl)) return
        val expectedGen = pageGeneration
        val attempt = ++navAttempt
        // JSONObject.quote turns the id into a JS string literal. For example, the id 12"3 becomes
        // "12\"3", quotes included.
        val idLit = JSONObject.quote(itemId)
        // Prefers window.dadaOpenItem, whose return value must be exactly true. Otherwise it falls
        // back to navItem when a signed-in me object exists. Any other case, or an exception,
        // returns false, so the id stays pending.
        val nav =
            "(function(){try{" +
                "if(typeof window.dadaOpenItem==='function')return window.dadaOpenItem($idLit)===true;" +
                "if(typeof navItem==='function'&&typeof me!=='undefined'&&!!me){navItem($idLit);return true}" +
                "return false}catch(e){return false}})()"
        // Clears the id only if no newer attempt started, no new page started, and the id was not
        // replaced. Example: attempt 5 runs on page generation 3. If attempt 6 starts before
        // attempt 5's callback arrives, attempt 5's true is ignored.
        web.evaluateJavascript(nav) { result ->
            if (result == "true" && attempt == navAttempt && expectedGen == pageGeneration &&
                itemId == pendingItemId
            ) {
                pendingItemId = null
            }
        }
    }

    // ---- hard-update gate ---------------------------------------------------

    override fun onUpgradeRequired(minVersionCode: Int) {
        // The floor is applied and push is stopped before the gate opens, so nothing keeps running
        // behind the block.
        UpdateManager.applyHardFloor(this, minVersionCode)
        NtfyPushService.stop(this)
        BlockedUpdateActivity.show(this, "server_426")
    }

    override fun onBlockStateChanged(blocked: Boolean, policy: UpdateManager.VersionPolicy?) {
        // A block cancels the funnel without marking it complete, so it can start again after
        // unblocking.
        if (blocked) {
            cancelOnboarding()
            BlockedUpdateActivity.show(this, "policy")
        } else if (::web.isInitialized) {
            // Unblocked: load if we never did, otherwise deliver any pending deep link.
            if (!loadedOnce) loadApp(intent) else deliverPendingItem()
        }
    }

    // ---- JS bridge callbacks -------------------------------------------------

    override fun onAuthToken(token: String, isOwner: Boolean) {
        // The previous values are read before they are overwritten, so changes can be detected.
        val previousToken = store.sessionToken
        val previousOwner = store.isOwner
        store.setSessionToken(token)
        store.setOwner(isOwner)
        // The page now holds this session itself, so the carry script is not needed on the next
        // launch.
        store.setPageSessionOrigin(Config.serverUrl(this))
        val tokenChanged = token != previousToken
        val ownerChanged = isOwner != previousOwner
        // Any change in token or owner flag bumps the epoch. Equal values are reported after every
        // page load by SYNC_JS and do not bump it.
        if (tokenChanged || ownerChanged) UpdateManager.bumpSessionEpoch()
        if (tokenChanged) {
            // Account switch: drop the previous push state, beta opt-in and any
            // running downloads.
            store.clearPushState()
            store.clearPendingBeta()
            UpdateManager.cancelAllDownloads()
        } else if (!isOwner) {
            store.clearPendingBeta()
        }
        // The version check reruns only when the session really changed. Push is started on every
        // report.
        if (tokenChanged || ownerChanged) UpdateManager.checkVersionAsync(this)
        NtfyPushService.start(this)
        // The navItem fallback needs a signed-in me, so delivery is tried again now that the page
        // reports a session.
        deliverPendingItem()
    }

    override fun onLogout() {
        // The epoch is bumped first so that work started for the old session is already stale when
        // the session is cleared.
        UpdateManager.bumpSessionEpoch()
        store.clearSession()
        UpdateManager.cancelAllDownloads()
        NtfyPushService.stop(this)
    }

    override fun onCheckForUpdate() {
        UpdateManager.checkVersionManual(this)
    }

    override fun onPushPermissions() {
        cancelOnboarding()
        startOnboarding(automatic = true)
    }

    // ---- push onboarding ------------------------------------------------------

    /** True if POST_NOTIFICATIONS is already granted (always true below API 33). */
    fun notifGranted(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** True if the app is already exempt from battery optimizations. */
    fun batteryExempt(): Boolean {
        // PowerManager reports whether this package is on the battery-optimization allowlist.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /** True when this device's manufacturer has a known manual autostart guide. */
    fun oemNeedsGuide(): Boolean = oemGuide() != null

    /**
     * Begin the funnel. Unless [automatic], this is a no-op once onboarding has
     * completed; it never replaces a funnel that is still pending.
     */
    private fun startOnboarding(automatic: Boolean) {
        // Never starts during a block. A manual start is skipped once onboarding is recorded as
        // done. A start from the page (automatic) runs again even after that.
        if (UpdateManager.isBlocked(this)) return
        if (!automatic && store.pushOnboarded) return
        // A funnel that is still pending is never replaced.
        if (onboarding?.pending == true) return
        val ob = PushOnboarding(::notifGranted, ::batteryExempt, ::oemNeedsGuide)
        ob.begin()
        // When begin leaves nothing pending, for example because every permission is already
        // granted, a manual start marks onboarding done. An automatic start leaves the flag
        // unchanged.
        if (!ob.pending) {
            if (!automatic) store.setPushOnboarded(true)
            return
        }
        onboarding = ob
        advanceOnboarding()
    }

    /**
     * Drive one step of the funnel. Never prompts twice in a row for the same
     * step, which stops an endless prompt loop. Cancels the funnel while an
     * update block is active.
     */
    private fun advanceOnboarding() {
        val ob = onboarding ?: return
        if (!ob.pending) {
            finishOnboarding()
            return
        }
        if (UpdateManager.isBlocked(this)) {
            cancelOnboarding()
            return
        }
        // This step's prompt was already shown without the step advancing: clear
        // the guard and wait instead of prompting again.
        if (lastPromptedStep == ob.step) {
            lastPromptedStep = null
            return
        }
        lastPromptedStep = ob.step
        // Each prompt function skips its step by advancing and recursing when the step's condition
        // already holds. The new step then differs from lastPromptedStep, so the guard does not
        // stop it.
        when (ob.step) {
            PushOnboarding.Step.NOTIF -> promptNotification()
            PushOnboarding.Step.BATTERY -> promptBattery()
            PushOnboarding.Step.OEM -> promptOem()
            PushOnboarding.Step.DONE -> finishOnboarding()
        }
    }

    private fun finishOnboarding() {
        // Unlike cancelOnboarding, this records onboarding as done, so later manual starts are
        // skipped.
        lastPromptedStep = null
        onboardingFromSettings = false
        onboarding = null
        store.setPushOnboarded(true)
    }

    /** Drop a pending onboarding without marking it onboarded, so it can be
     * started again later. */
    private fun cancelOnboarding() {
        lastPromptedStep = null
        onboardingFromSettings = false
        onboarding?.cancel()
        onboarding = null
    }

    /** Step 1: explain the notification value, then fire the system prompt. */
    private fun promptNotification() {
        if (notifGranted()) {
            // Already granted: advance to the next step without showing the dialog.
            onboarding?.advance(); advanceOnboarding(); return
        }
        // The dialog cannot be cancelled, so only its buttons can end this step.
        AlertDialog.Builder(this)
            .setTitle("开启后台推送")
            .setMessage("煤炉达达靠系统通知在锁屏时推送新商品。接下来系统会弹「允许通知」确认框，请选择允许。")
            .setPositiveButton("继续", MainDialogActionListener(this, 2))
            .setNegativeButton("稍后", MainDialogActionListener(this, 3))
            .setCancelable(false)
            .show()
    }

    /** Step 2: guide to the battery allowlist (REQUEST form, then the list). */
    private fun promptBattery() {
        // Already exempt: advance to the next step without showing the dialog.
        if (batteryExempt()) {
            onboarding?.advance(); advanceOnboarding(); return
        }
        AlertDialog.Builder(this)
            .setTitle("保持推送在线")
            .setMessage("锁屏时仍能收到新商品推送，请把煤炉达达设为「不优化」电池使用。点「去设置」打开本应用的电池优化确认框。")
            .setPositiveButton("去设置", MainDialogActionListener(this, 0))
            .setNegativeButton("稍后", MainDialogActionListener(this, 1))
            .setCancelable(false)
            .show()
    }

    /** Step 3: guide to the autostart whitelist for aggressive-OEM devices. */
    private fun promptOem() {
        // No guide for this manufacturer means the step is passed straight through.
        val guide = oemGuide()
        if (guide == null) {
            onboarding?.advance(); advanceOnboarding(); return
        }
        // The message combines the guide title with the manual path. It tells the user the app
        // cannot turn on or confirm autostart by itself.
        val blurb = "${guide.title}。\n\n没有统一的自启动读取接口，本应用无法替你开启或确认。请按下面路径开启后返回；如果你已开启，直接点「已完成」。\n\n路径：${guide.manualPath}"
        AlertDialog.Builder(this)
            .setTitle("保持推送在线")
            .setMessage(blurb)
            .setPositiveButton("去设置", MainDialogListener(guide, this))
            .setNeutralButton("暂不开启", MainDialogActionListener(this, 6))
            .setNegativeButton("已完成", MainDialogActionListener(this, 7))
            .setCancelable(false)
            .show()
    }

    // Manual autostart/background guide for known OEMs; the settings intent is
    // kept only when it resolves on this device.
    private fun oemGuide(): OemGuide? {
        // Lowercased with Locale.ROOT so that matching does not depend on the device language. A
        // null MANUFACTURER becomes an empty string and matches no branch.
        val m = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        // Builds an explicit component intent with NEW_TASK for a manufacturer settings screen.
        fun cmp(p: String, c: String): Intent =
            Intent().setComponent(ComponentName(p, c)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Keeps the intent only if an activity resolves for it on this device. Any exception
        // counts as not resolved.
        fun resolved(i: Intent) = try {
            if (packageManager.resolveActivity(i, 0) != null) i else null
        } catch (_: Exception) {
            null
        }

        // Branches are tested in order and the first match wins, so a manufacturer string that
        // contains several names takes the earliest branch.
        return when {
            m.contains("honor") || m.contains("hihonor") -> OemGuide(
                "荣耀：开启「自动管理」或允许自启动/后台运行",
                "手机管家 → 应用启动管理 → 找到煤炉达达 → 关闭「自动管理」后允许自启动/后台运行；或 设置 → 应用 → 煤炉达达 → 电池 → 允许后台运行。不同 MagicOS 版本入口略有差异。",
                resolved(cmp("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                    ?: resolved(cmp("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity"))
            )
            m.contains("huawei") -> OemGuide(
                "华为：允许自启动与后台运行",
                "手机管家 → 应用启动管理 → 煤炉达达 → 关闭「自动管理」允许自启动/后台运行；或 设置 → 应用 → 煤炉达达 → 电池。",
                resolved(cmp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                    ?: resolved(cmp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
            )
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> OemGuide(
                "小米：开启自启动 + 省电策略改为无限制",
                "安全中心/手机管家 → 自启动管理开启煤炉达达；设置 → 省电与电池 → 应用智能省电 → 煤炉达达 → 无限制。",
                resolved(cmp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            )
            m.contains("oppo") || m.contains("realme") || m.contains("oneplus") -> OemGuide(
                "OPPO/realme/一加：允许自启动与后台运行",
                "手机管家 → 自启动/启动管理允许煤炉达达；设置 → 电池 → 耗电管理 → 煤炉达达 → 允许后台。",
                resolved(cmp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                    ?: resolved(cmp("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"))
            )
            m.contains("vivo") || m.contains("iqoo") -> OemGuide(
                "vivo：允许自启动与后台运行",
                "i管家 → 应用管理 → 权限管理 → 自启动开启煤炉达达；设置 → 电池 → 后台高耗电允许。",
                resolved(cmp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
            )
            else -> null
        }
    }


    private fun openAppDetails() {
        // Opens this app's details page. A failure to start it is ignored.
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"))
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Set when a handler sent the user to a Settings page. onResume consumes it to advance the
     * funnel. finishOnboarding and cancelOnboarding reset it.
     */
    private var onboardingFromSettings = false

    companion object {
        /**
         * After 12 seconds with the overlay still shown, the slow-network notice appears.
         */
        private const val BOOT_SLOW_MS = 12_000L
        private const val BOOT_TAG = "DadaBoot"
        /**
         * Request code for the notification permission. onRequestPermissionsResult ignores any
         * other code.
         */
        private const val REQ_NOTIF = 7001
        // Interval passed to the cached main document's refresh check on resume.
        private const val RESUME_REFRESH_MS = 1_800_000L

        /** True when a stored [token] exists and the page session was not yet
         * bound to the current server origin. */
        internal fun needsSessionCarry(
            token: String?,
            pageSessionOrigin: String?,
            currentServerUrl: String,
        ): Boolean =
            !token.isNullOrEmpty() && pageSessionOrigin != currentServerUrl

        // Run after every page load: sends the page's stored session token (with
        // the owner flag) to the native side, or a logout when there is none.
        // Skipped while the 'dada.imp' session flag is set.
        internal const val SYNC_JS = "\n" +
            "            (function(){try{\n" +
            "              if(!window.dadaNative||!window.dadaNative.postMessage)return;\n" +
            "              if(sessionStorage.getItem('dada.imp'))return;\n" +
            "              var t=localStorage.getItem('dada.session')||'';\n" +
            "              if(!t){window.dadaNative.postMessage(JSON.stringify({type:'logout'}));return}\n" +
            "              var m=(typeof me!=='undefined')?me:null;\n" +
            "              if(m)window.dadaNative.postMessage(JSON.stringify({type:'auth',token:t,is_owner:!!m.is_owner}));\n" +
            "            }catch(e){}})();\n" +
            "        "

        // Back first closes a page overlay (a history entry marked `dada`).
        // Resolves true when it did; false -> fall through to WebView/app back.
        internal const val CLOSE_OVERLAY_JS = "(function(){try{" +
            "if(history.state&&history.state.dada){history.back();return true}" +
            "}catch(e){}return false})()"

        // Dialog buttons, reached through MainDialogActionListener, MainDialogListener and
        // MainDialogDismissListener.

        @JvmStatic
        fun onNotificationContinueClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            // On API 33 and above the system prompt is shown. Its outcome arrives in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 33) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF
                )
            } else {
                onboarding?.advance(); advanceOnboarding() // no runtime gate below 33
            }
        }

        /**
         * "Later" ends the funnel and marks it done, so it does not start again on its own.
         */
        @JvmStatic
        fun onNotificationLaterClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            finishOnboarding()
        }

        /**
         * Tries the per-app request screen first, then the allowlist screen, and finally the app
         * details page.
         */
        @JvmStatic
        fun onBatterySettingsClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            try {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"))
                )
            } catch (_: Exception) {
                try {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (_: Exception) {
                    openAppDetails()
                }
            }
            // Set whichever screen opened, even if none did, so the next onResume advances past
            // this step.
            onboardingFromSettings = true
        }

        @JvmStatic
        fun onBatteryLaterClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            finishOnboarding()
        }

        @JvmStatic
        fun onOemSettingsClick(guide: OemGuide, activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            // The guide's intent already resolved when the guide was built. Starting it can still
            // fail, and then the app details page opens instead.
            val target = guide.intent
            if (target != null) {
                try {
                    startActivity(target)
                } catch (_: Exception) {
                    openAppDetails()
                }
            } else {
                openAppDetails()
            }
            onboardingFromSettings = true
        }

        @JvmStatic
        fun onOemSkipClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            finishOnboarding()
        }

        @JvmStatic
        fun onOemDoneClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            finishOnboarding()
        }

        @JvmStatic
        fun onProgressCancelClick(dialog: DialogInterface, which: Int) {
            // Cancel is enabled only while a download is running, which is when bindProgressDialog
            // turns it on.
            UpdateManager.cancelActiveDownload()
        }

        @JvmStatic
        fun onUpdateRetryClick(activity: MainActivity, progress: UpdateManager.UpdateProgress.Failed, dialog: DialogInterface, which: Int) = with(activity) {
            // The clicked dialog closes itself, since AlertDialog buttons dismiss by default, so
            // the references are only cleared. Acknowledging the failure comes before the new
            // download starts.
            updateDialog = null
            updateDialogFailed = false
            UpdateManager.acknowledgeProgress()
            downloadForInstall(progress.release)
        }

        @JvmStatic
        fun onUpdateFailedAck(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            // Clears the failure dialog's state and acknowledges the failure without starting a
            // download.
            updateDialog = null
            updateDialogFailed = false
            UpdateManager.acknowledgeProgress()
        }

        @JvmStatic
        fun onNotifSettingsClick(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            try {
                // Opens the app notification settings with this package as the extra. A failure is
                // ignored, but the flag is still set, so resume advances.
                startActivity(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", packageName)
                )
            } catch (_: Exception) {
            }
            onboardingFromSettings = true
        }

        @JvmStatic
        fun onPermissionDialogDismiss(activity: MainActivity, dialog: DialogInterface, which: Int) = with(activity) {
            // Ends the funnel and marks it done.
            finishOnboarding()
        }

        @JvmStatic
        fun onVersionInstallClick(activity: MainActivity, r: UpdateManager.Release, dialog: DialogInterface, which: Int) = with(activity) {
            // Reuses an existing download when possible, otherwise starts a new one.
            downloadForInstall(r)
        }
    }

    private fun attachUpdateProgress() {
        // The previous collector is cancelled first, so there is never more than one collector
        // rendering dialogs.
        progressJob?.cancel()
        progressJob = lifecycleScope.launch {
            UpdateManager.progress.collect { progress ->
                renderUpdateProgress(progress)
            }
        }
    }

    internal fun renderUpdateProgress(progress: UpdateManager.UpdateProgress) {
        // Nothing is shown on an activity that is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        // During a block, every update dialog is removed whatever the progress state is.
        if (UpdateManager.isBlocked(this)) {
            dismissUpdateDialog()
            return
        }
        when (progress) {
            UpdateManager.UpdateProgress.Idle -> dismissUpdateDialog()
            is UpdateManager.UpdateProgress.Downloading,
            is UpdateManager.UpdateProgress.Verifying -> bindProgressDialog(progress)
            is UpdateManager.UpdateProgress.Failed -> showUpdateFailed(progress)
            is UpdateManager.UpdateProgress.Ready -> {
                dismissUpdateDialog()
                // Installs only when the pending install matches this APK and was not handed off
                // yet. That way a repeated Ready, for example after the collector reattaches on
                // resume, does not install twice.
                UpdateManager.pendingInstall?.takeIf { !it.handedOff && it.apk == progress.apk }
                    ?.let(::handOffInstall)
            }
        }
    }

    private fun bindProgressDialog(progress: UpdateManager.UpdateProgress) {
        // An existing progress dialog is reused and only its views are updated. A failure dialog
        // is replaced with a new progress dialog.
        if (updateDialog == null || updateDialogFailed) {
            // Build a fresh progress dialog, replacing a failure dialog if shown.
            dismissUpdateDialog()
            val view = layoutInflater.inflate(R.layout.dialog_update_progress, null)
            updStatus = view.findViewById(R.id.updStatus)
            updBar = view.findViewById(R.id.updBar)
            updPercent = view.findViewById(R.id.updPercent)
            updBytes = view.findViewById(R.id.updBytes)
            updateDialogFailed = false
            updateDialog = AlertDialog.Builder(this)
                .setTitle("正在更新")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("取消", MainDialogDismissListener())
                .show()
        }
        updStatus?.text = UpdateProgressText.statusLine(progress)
        // Without the bar view there is nothing further to update.
        val bar = updBar ?: return
        if (progress is UpdateManager.UpdateProgress.Downloading) {
            // Percent is null when the total size is unknown. The bar then becomes indeterminate.
            val percent = UpdateProgressText.percent(progress.downloaded, progress.total)
            bar.isIndeterminate = percent == null
            if (percent != null) bar.progress = percent
            updPercent?.text = UpdateProgressText.percentLine(progress.downloaded, progress.total)
            updBytes?.text = UpdateProgressText.bytesLine(progress.downloaded, progress.total)
            updateDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
        } else {
            bar.isIndeterminate = true
            updPercent?.text = ""
            updBytes?.text = ""
            // Cancel is only offered while downloading.
            updateDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        }
    }

    private fun showUpdateFailed(progress: UpdateManager.UpdateProgress.Failed) {
        // A failure dialog that is already shown stays, so repeated Failed emissions do not stack
        // dialogs.
        if (updateDialog != null && updateDialogFailed) return
        dismissUpdateDialog()
        updateDialogFailed = true
        updateDialog = AlertDialog.Builder(this)
            .setTitle("更新失败")
            .setMessage(progress.reason)
            .setCancelable(false)
            .setPositiveButton("重试", MainDialogListener(this, progress, 2))
            .setNegativeButton("关闭", MainDialogActionListener(this, 8))
            .show()
    }

    private fun dismissUpdateDialog() {
        // Dismisses only a dialog that is still showing, then clears every reference and flag.
        updateDialog?.takeIf { it.isShowing }?.dismiss()
        updateDialog = null
        updateDialogFailed = false
        updStatus = null
        updBar = null
        updPercent = null
        updBytes = null
    }

    private fun downloadForInstall(release: UpdateManager.Release) {
        if (isFinishing || isDestroyed) return
        // Reuses the pending APK when it is for the same version code, the file still exists, and
        // no gate reason blocks installing it. Otherwise a fresh download starts.
        UpdateManager.pendingInstall?.let { pending ->
            if (pending.release.code == release.code && pending.apk.exists() &&
                UpdateManager.installGateReason(this, pending.release) == null
            ) {
                handOffInstall(pending)
                return
            }
        }
        UpdateManager.startDownload(this, release)
        // Renders the current state right away, so the dialog appears without waiting for the
        // collector.
        renderUpdateProgress(UpdateManager.progress.value)
    }

    private fun handOffInstall(install: UpdateManager.PendingInstall) {
        if (isFinishing || isDestroyed) return
        val reason = UpdateManager.installGateReason(this, install.release)
        // When a gate reason exists, the pending install is dropped and the reason is shown as a
        // toast.
        if (reason != null) {
            UpdateManager.clearPendingInstall(this)
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
            return
        }
        // Marked as handed off before installing or asking for permission, so a later Ready
        // emission does not hand it off again.
        UpdateManager.markHandedOff(install)
        if (UpdateManager.canInstall(this)) {
            UpdateManager.installApk(this, install.apk)
        } else {
            // Continue the install on the next resume once the permission is granted.
            awaitingInstallPermission = true
            Toast.makeText(this, "请允许安装未知来源应用，返回后会继续安装", Toast.LENGTH_LONG).show()
            startActivity(UpdateManager.unknownSourcesIntent(this))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_NOTIF) return
        // An empty result, which happens when the request was interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) {
            onboarding?.advance(); advanceOnboarding()
        } else if (!store.notifHintShown) {
            // Denied: explain once with a settings escape.
            store.setNotifHintShown(true)
            AlertDialog.Builder(this)
                .setTitle("通知未开启")
                .setMessage("关闭通知权限将无法在锁屏时收到新商品提醒。可稍后在系统设置 → 应用 → 煤炉达达 → 通知开启。")
                .setPositiveButton("去设置", MainDialogActionListener(this, 4))
                .setNegativeButton("暂不", MainDialogActionListener(this, 5))
                .show()
        } else {
            finishOnboarding()
        }
    }

    // ---- version check (result delivery) -------------------------------------

    override fun onVersionChecked(policy: UpdateManager.VersionPolicy?, updateAvailable: Boolean, message: String?) {
        // A check without a policy sends nothing to the page and shows no dialog.
        if (policy == null) return
        // Echo the outcome to the page: window.dadaUpdateResult({ok, error, my_code,
        // min, blocked, best, newer}).
        val res = JSONObject().apply {
            // Only a check that brought a policy gets here, so "ok" is always true.
            put("ok", true)
            // JSONObject.put with a null value removes the key, so "error" is present only when a
            // message exists.
            put("error", message)
            put("my_code", BuildConfig.VERSION_CODE)
            put("min", policy.minCode)
            put("blocked", policy.myBlocked)
            policy.best?.let { r ->
                put("best", JSONObject().apply {
                    put("version", r.version); put("code", r.code)
                    put("notes", r.notes); put("channel", r.channel)
                })
            }
            put("newer", policy.newerAvailable)
        }
        // The JSON is passed as a quoted string literal, so window.dadaUpdateResult receives a
        // string and not an object.
        web.evaluateJavascript(
            "window.dadaUpdateResult && window.dadaUpdateResult(${JSONObject.quote(res.toString())})",
            null
        )
        // The install prompt appears only when this version is not blocked and a newer release
        // exists. A missing best release ends here, after the page has been told.
        if (!policy.myBlocked && policy.newerAvailable) {
            val r = policy.best ?: return
            AlertDialog.Builder(this)
                .setTitle("发现新版本 ${r.version}")
                .setMessage(if (r.notes.isNotBlank()) r.notes else "是否下载安装？")
                .setPositiveButton("立即更新", MainDialogListener(this, r, 0))
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    // ---- lifecycle -----------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // Reattached on every resume because onPause cancels it.
        attachUpdateProgress()
        UpdateManager.checkVersionAsync(this)
        // During a block the funnel is cancelled and the gate is shown again on every resume. None
        // of the steps below run.
        if (UpdateManager.isBlocked(this)) {
            cancelOnboarding()
            BlockedUpdateActivity.show(this, "resume", true)
            return
        }
        // Load now if an earlier block deferred the first load.
        if (::web.isInitialized && !loadedOnce) loadApp(intent)

        // Hand off a downloaded update that was waiting on the unknown-sources grant.
        if (awaitingInstallPermission) {
            // Cleared first, so each return from Settings gets exactly one attempt. The hand-off
            // runs only if the APK still exists and the permission is now granted.
            awaitingInstallPermission = false
            UpdateManager.pendingInstall?.let { r ->
                if (r.apk.exists() && UpdateManager.canInstall(this)) {
                    handOffInstall(r)
                }
            }
        }

        if (refreshedThisLaunch) {
            // Runs only after the first refresh of this launch has happened in onPageFinished.
            pageCache.refreshIfDue(RESUME_REFRESH_MS)
        }

        // Retried on every resume. deliverPendingItem returns early when there is nothing to
        // deliver or the page is not ready.
        deliverPendingItem()
        // Back from a Settings page opened by the onboarding: move to the next step.
        if (onboardingFromSettings) {
            onboardingFromSettings = false
            onboarding?.advance(); advanceOnboarding()
        } else if (!store.pushOnboarded && onboarding?.pending != true) {
            startOnboarding(automatic = false)
        }
    }

    override fun onPause() {
        // Progress is not rendered while paused. onResume starts a new collector.
        progressJob?.cancel()
        progressJob = null
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later loadApp(intent) calls and retries see the new
        // one.
        this.intent = intent
        val itemId = DeepLink.extractItemId(intent?.data, DeepLinkPredicate(0, this))
        if (itemId != null) {
            pendingItemId = itemId
            // While blocked, keep the id pending; it is delivered once the block clears.
            if (UpdateManager.isBlocked(this)) return
            // An app that is already loaded gets the id by script. Otherwise the first load
            // carries it as ?item=.
            if (loadedOnce) deliverPendingItem() else loadApp(intent)
            return
        }
        // Without an item id, only load if nothing was loaded yet.
        if (!loadedOnce && !UpdateManager.isBlocked(this)) loadApp(intent)
    }

    override fun onDestroy() {
        // Removes the slow-load timer so it cannot run after destroy. The funnel is cancelled
        // without being marked done, and the listener is removed before super.onDestroy.
        if (::web.isInitialized) web.removeCallbacks(bootSlow)
        cancelOnboarding()
        dismissUpdateDialog()
        UpdateManager.removeListener(this)
        super.onDestroy()
    }
}
