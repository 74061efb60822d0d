package com.zentania.app.bridge

import android.webkit.WebSettings
import android.webkit.WebView

import g0.c_2
import g0.i_2
import g0.j_2

import h0.v_2
import h0.w_2

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

import q1.d_2

import x1.b_2

/**
 * Swappable boundaries around the WebView feature calls, so callers can run them against
 * replacements. Each default delegates to the real call; [reset] restores the defaults.
 */
object ShellRuntime {
    /** Capability probe — feature detection before a native-API use. */
    var featureSupported: (String) -> Boolean = { d_2.D(it) }

    /** Doc-start script injection. */
    var injectDocStart: (WebView, String, Set<String>) -> c_2 = { w, s, o -> j_2.a(w, s, o) }

    /** Web message listener registration. */
    var addMsgListener: (WebView, String, Set<String>, i_2) -> Unit = { w, n, o, l -> j_2.b(w, n, o, l) }

    /** WebView main-frame load. */
    var loadUrl: (WebView, String) -> Unit = { w, u -> w.loadUrl(u) }

    /** Turns off algorithmic darkening; see [disableDarkening]. */
    var disableAlgorithmicDarkening: (WebSettings) -> Unit = ::disableDarkening

    /**
     * This checks d_2.D directly, not featureSupported, so replacing the probe does not change
     * this path.
     */
    private fun disableDarkening(settings: WebSettings) {
        if (d_2.D("ALGORITHMIC_DARKENING")) {
            // WebViews without support throw here; darkening then simply stays allowed.
            try {
                // Only UnsupportedOperationException is caught below. Any other exception escapes
                // to the caller.
                if (!v_2.e.b()) {
                    throw v_2.a()
                }
                // The framework settings are converted to the boundary interface, which exposes
                // the darkening setter.
                val bound = (w_2.a.b as WebkitToCompatConverterBoundaryInterface).convertSettings(settings)
                b_2.d(WebSettingsBoundaryInterface::class.java, bound)
                    .setAlgorithmicDarkeningAllowed(false)
            } catch (_: UnsupportedOperationException) {
            }
        }
    }

    /** Restores the default delegations. */
    fun reset() {
        // These must match the initial values above. Otherwise reset leaves a different default
        // than startup.
        featureSupported = { d_2.D(it) }
        injectDocStart = { w, s, o -> j_2.a(w, s, o) }
        addMsgListener = { w, n, o, l -> j_2.b(w, n, o, l) }
        loadUrl = { w, u -> w.loadUrl(u) }
        disableAlgorithmicDarkening = ::disableDarkening
    }
}
