package com.zentania.app.bridge

import android.webkit.WebSettings
import android.webkit.WebView

import androidx.webkit.ScriptHandler
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Swappable boundaries around the WebView feature calls, so callers can run them against
 * replacements. Each default delegates to the real call; [reset] restores the defaults.
 */
object ShellRuntime {
    /** Capability probe — feature detection before a native-API use. */
    var featureSupported: (String) -> Boolean = { WebViewFeature.isFeatureSupported(it) }

    /** Doc-start script injection. */
    var injectDocStart: (WebView, String, Set<String>) -> ScriptHandler = { w, s, o -> WebViewCompat.addDocumentStartJavaScript(w, s, o) }

    /** Web message listener registration. */
    var addMsgListener: (WebView, String, Set<String>, WebViewCompat.WebMessageListener) -> Unit =
        { w, n, o, l -> WebViewCompat.addWebMessageListener(w, n, o, l) }

    /** WebView main-frame load. */
    var loadUrl: (WebView, String) -> Unit = { w, u -> w.loadUrl(u) }

    /** Turns off algorithmic darkening; see [disableDarkening]. */
    var disableAlgorithmicDarkening: (WebSettings) -> Unit = ::disableDarkening

    /**
     * This checks WebViewFeature directly, not featureSupported, so replacing the probe does not change
     * this path.
     */
    private fun disableDarkening(settings: WebSettings) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // WebViews without support throw here; darkening then simply stays allowed.
            try {
                // Only UnsupportedOperationException is caught below. Any other exception escapes
                // to the caller.
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
            } catch (_: UnsupportedOperationException) {
            }
        }
    }

    /** Restores the default delegations. */
    fun reset() {
        // These must match the initial values above. Otherwise reset leaves a different default
        // than startup.
        featureSupported = { WebViewFeature.isFeatureSupported(it) }
        injectDocStart = { w, s, o -> WebViewCompat.addDocumentStartJavaScript(w, s, o) }
        addMsgListener = { w, n, o, l -> WebViewCompat.addWebMessageListener(w, n, o, l) }
        loadUrl = { w, u -> w.loadUrl(u) }
        disableAlgorithmicDarkening = ::disableDarkening
    }
}
