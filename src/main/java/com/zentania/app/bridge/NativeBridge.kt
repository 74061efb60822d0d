package com.zentania.app.bridge

import g0.a_2
import g0.e_2

import h0.o_2
import h0.v_2

import y1.c_2

/** Parses WebView→native messages from the web runtime. */
class NativeBridge(private val handler: Handler) {

    /** Bridge events the WebView can request. */
    interface Handler {
        fun onAuthToken(token: String, isOwner: Boolean)
        fun onUpgradeRequired(minVersionCode: Int)
        fun onLogout()
        fun onCheckForUpdate()
        /** Web app asks the native layer to (re)enable push and request notification permission. */
        fun onPushPermissions()
    }

    fun onMessage(message: e_2, replyProxy: a_2) {
        // Messages without string data are dropped.
        val raw = message.a() ?: return
        // Unparsable payloads are ignored silently, with no reply or error.
        val msg = try { c_2(raw) } catch (_: Exception) { return }
        // Unknown or missing types fall through and do nothing.
        when (msg.h("type")) {
            "hello" -> {
                val payload = ShellInfo.payload()
                // The cast throws if the proxy is a different implementation.
                val proxy = replyProxy as o_2
                // Replying requires WebView support for the reply proxy.
                if (!v_2.g.b()) {
                    // This exception is not caught here and propagates out of onMessage.
                    throw v_2.a()
                }
                proxy.a.postMessage(payload)
            }
            // The page hands over its session token and whether the user is an owner.
            "auth" -> {
                val token = msg.h("token")
                // A missing or empty token never reaches the handler.
                if (!token.isNullOrEmpty()) {
                    val v = msg.a["is_owner"]
                    val isOwner = when {
                        // A value equal to c_2.c counts as not owner. Only other non-Boolean
                        // values go through msg.d().
                        c_2.c == v -> false
                        v is Boolean -> v
                        else -> try { msg.d() } catch (_: Exception) { false }
                    }
                    handler.onAuthToken(token, isOwner)
                }
            }
            "logout" -> handler.onLogout()
            "check_update" -> handler.onCheckForUpdate()
            "push_permissions" -> handler.onPushPermissions()
            "upgrade_required" -> handler.onUpgradeRequired(
                msg.g("min_version_code")?.toInt() ?: 0,
            )
        }
    }

}
