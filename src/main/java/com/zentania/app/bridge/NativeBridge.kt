package com.zentania.app.bridge

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat

import org.json.JSONObject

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

    fun onMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        // Messages without string data are dropped.
        val raw = message.data ?: return
        // Unparsable payloads are ignored silently, with no reply or error.
        val msg = try { JSONObject(raw) } catch (_: Exception) { return }
        // Unknown or missing types fall through and do nothing.
        when (msg.optString("type")) {
            "hello" -> {
                val payload = ShellInfo.payload()
                replyProxy.postMessage(payload)
            }
            // The page hands over its session token and whether the user is an owner.
            "auth" -> {
                val token = msg.optString("token")
                // A missing or empty token never reaches the handler.
                if (!token.isNullOrEmpty()) {
                    val v = msg.opt("is_owner")
                    val isOwner = when {
                        // JSONObject.NULL counts as not owner. Only other non-Boolean
                        // values go through getBoolean.
                        JSONObject.NULL == v -> false
                        v is Boolean -> v
                        else -> try { msg.getBoolean("is_owner") } catch (_: Exception) { false }
                    }
                    handler.onAuthToken(token, isOwner)
                }
            }
            "logout" -> handler.onLogout()
            "check_update" -> handler.onCheckForUpdate()
            "push_permissions" -> handler.onPushPermissions()
            "upgrade_required" -> handler.onUpgradeRequired(
                (msg.opt("min_version_code") as? Number)?.toInt() ?: 0,
            )
        }
    }

}
