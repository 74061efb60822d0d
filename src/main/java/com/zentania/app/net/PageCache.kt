package com.zentania.app.net

import android.content.Context
import com.zentania.app.Config
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The web app's main document (`<server>/`) kept on disk with its Content-Security-Policy, so a
 * launch can show it before the network answers.
 */
class PageCache(context: Context) {
    class Entry(val body: ByteArray, val csp: String)

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("page_cache", Context.MODE_PRIVATE)
    private val bodyFile = File(app.filesDir, "page_cache.html")

    private fun mainUrl() = "${Config.serverUrl(app)}/"

    fun matches(url: String): Boolean = url == mainUrl()

    /** The stored document, or null while none is stored. */
    fun entryForLoad(): Entry? {
        val csp = prefs.getString(KEY_CSP, null) ?: return null
        return try {
            Entry(bodyFile.readBytes(), csp)
        } catch (_: Exception) {
            null
        }
    }

    /** Fetches the main document in the background and stores it when the server answers 200. */
    fun refresh() {
        val url = mainUrl()
        thread(name = "page-cache") {
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (resp.code != 200) return@thread
                    val body = resp.body?.bytes() ?: return@thread
                    val tmp = File(bodyFile.path + ".tmp")
                    tmp.writeBytes(body)
                    tmp.renameTo(bodyFile)
                    prefs.edit()
                        .putString(KEY_CSP, resp.header("Content-Security-Policy").orEmpty())
                        .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                        .apply()
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Refreshes when the stored document is older than [maxAgeMs], or missing. */
    fun refreshIfDue(maxAgeMs: Long) {
        if (System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0L) > maxAgeMs) refresh()
    }

    private companion object {
        const val KEY_CSP = "csp"
        const val KEY_FETCHED_AT = "fetched_at"
        val http = OkHttpClient()
    }
}
