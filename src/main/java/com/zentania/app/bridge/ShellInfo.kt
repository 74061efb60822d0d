package com.zentania.app.bridge

import com.zentania.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

/** The native-shell identity handshake to the web runtime. */
object ShellInfo {
    /** Capabilities this shell advertises to the web page. */
    private val CAPS = listOf("native_push", "app_update", "version_gate", "push_permissions")

    /** Doc-start script that defines a frozen `window.dadaNativeInfo` (value and caps array are
     *  frozen, the property is neither writable nor configurable). The
     *  `window !== window.top` guard keeps it out of subframes. */
    fun bootstrapScript(): String = """
        (function(){
          if (window !== window.top) return;
          if (window.dadaNativeInfo) return;
          var info = ${payload()};
          info.caps = Object.freeze(info.caps);
          Object.defineProperty(window, 'dadaNativeInfo',
            {value: Object.freeze(info), writable: false, configurable: false});
        })();
    """.trimIndent()

    /**
     * The same JSON goes into the doc-start script and the "hello" reply, so both sides see
     * identical fields. It yields an object like
     * {"type":"init","platform":"android","version_code":10,"caps":[...]}.
     */
    fun payload(): String = JSONObject().apply {
        put("type", "init")
        put("platform", "android")
        // Shell version code.
        put("version_code", BuildConfig.VERSION_CODE)
        // Caps keep the order of CAPS.
        put("caps", JSONArray(CAPS))
    }.toString()

    /** Top-frame script that stores [token] in localStorage under `dada.session` when no session
     *  is stored yet and `dada.imp` is not set in sessionStorage. The token is inserted as a quoted
     *  JSON string literal so it can't break out of the script. */
    fun sessionCarryScript(token: String): String = """
        (function(){try{
          if (window !== window.top) return;
          if (sessionStorage.getItem('dada.imp')) return;
          if (!localStorage.getItem('dada.session')) localStorage.setItem('dada.session', ${JSONObject.quote(token)});
        }catch(e){}})();
    """.trimIndent()
}
