package com.zentania.app

import android.content.Context
import android.net.Uri

/** Centralized server/app config. */
object Config {
    // Production host the WebView loads.
    private const val SERVER_URL = "https://app.example"

    /** Version-info URL (server-relative, appended to [serverUrl]). */
    val versionUrl: String
        get() = "/api/app/version"

    val ntfySubscriptionUrl: String
        get() = "/api/app/ntfy/subscription"

    /** Older hosts still accepted as deep-link sources. */
    val LEGACY_DEEP_LINK_HOSTS: Set<String> = setOf("legacy-app.example")

    /** Host override; when set it replaces [SERVER_URL]. */
    @Volatile var debugServerOverride: String? = null

    /** Server base URL without a trailing slash. */
    fun serverUrl(context: Context): String =
        debugServerOverride?.trimEnd('/') ?: SERVER_URL.trimEnd('/')

    fun apkUrl(channel: String) = "/api/app/apk?channel=$channel"

    fun isTrustedUrl(context: Context, url: String): Boolean = try {
        val uri = Uri.parse(url)
        val configured = Uri.parse(serverUrl(context))
        uri.host == configured.host && uri.scheme == configured.scheme
    } catch (_: Exception) {
        false
    }

    /**
     * Accepts the configured server, or an https link on one of the legacy hosts
     * on the default port without user info.
     */
    fun isDeepLinkSource(context: Context, url: String): Boolean {
        // The configured server is accepted on its looser rules before the stricter legacy-host
        // checks run.
        if (isTrustedUrl(context, url)) return true
        return try {
            val uri = Uri.parse(url)
            uri.scheme == "https" &&
                uri.host in LEGACY_DEEP_LINK_HOSTS &&
                (uri.port == -1 || uri.port == 443) &&
                uri.userInfo == null
        } catch (_: Exception) {
            false
        }
    }
}
