/*
 * Runs a foreground service that holds one long HTTP stream to an ntfy server, reads its
 * newline-delimited JSON frames and posts each message as a notification. streamLoop owns the
 * connection and retries with exponential backoff. heartbeatLoop runs beside it every minute,
 * re-checking the session token, the version block and the backend subscription, and ends the
 * stream by cancelling the tracked Call. Both loops share the running flag, activeStream and the
 * server, topic and resume cursor kept in SecureStore. stopAll bumps sessionGeneration so that
 * handleEvent drops a notification whose session ended while its image was downloading.
 */
package com.zentania.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.zentania.app.BuildConfig
import com.zentania.app.Config
import com.zentania.app.R
import com.zentania.app.data.SecureStore
import com.zentania.app.ui.MainActivity
import com.zentania.app.update.UpdateManager
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Foreground ntfy subscriber with heartbeat checks for version kill-switch and
 * session revocation.
 */
class NtfyPushService : Service() {

    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other; the IO dispatcher fits
     * because both loops block on OkHttp calls. The scope is cancelled in stopAll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read by both loops on every pass and by the read loop on every line; cleared by stopAll and
     * by either loop when it decides to stop.
     */
    private var running = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Kept so stopAll can cancel it; the stream coroutine is not kept and ends through running and
     * cancelActiveStream instead.
     */
    private var heartbeat: kotlinx.coroutines.Job? = null

    /** Bumped on stop so events still in flight from an older session are dropped. */
    @Volatile private var sessionGeneration = 0L

    /** Tracked live stream for prompt cancellation on revoke/replace/destroy. */
    @Volatile private var activeStream: Call? = null

    private val http = OkHttpClient.Builder()
        // No read timeout for the long-lived stream; it is cancelled to force exit.
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(45, TimeUnit.SECONDS) // keepalive ping
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Redirects are off so a fetch cannot move past the host that fetchBitmap checked.
     */
    private val imgHttp = OkHttpClient.Builder() // ntfy attachment downloads
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * With redirects off, a 3xx reply is not successful and maps to Retry in ensureSubscription.
     */
    private val apiHttp = OkHttpClient.Builder() // subscription POSTs
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground is called on every start, including ACTION_STOP, because start() uses
     * startForegroundService. The loops launch only when not already running, so a repeated
     * ACTION_RESTART only refreshes the foreground notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushChannels.ensure(this)
        startForegroundSelf()
        when (intent?.action) {
            ACTION_STOP -> {
                stopAll()
                return START_NOT_STICKY
            }
        }
        if (!running) {
            // Both loops return at once when running is false, so setting it after the launches
            // could end them before their first pass.
            running = true // set before launches
            acquireWakeLock()
            scope.launch { streamLoop() }
            heartbeat = scope.launch { heartbeatLoop() }
        }
        return START_STICKY
    }

    /**
     * Not reference counted, so the single release in stopAll frees it however many times it was
     * acquired. It has no timeout and is held until stopAll.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dada:ntfy").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * Cancelling the Call makes the readLine blocked in connectAndStream throw, which is the only
     * prompt way to end the stream from another thread.
     */
    private fun cancelActiveStream() {
        try {
            activeStream?.cancel()
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        stopAll()
        super.onDestroy()
    }

    /**
     * running and the generation change before the stream is cancelled, so the read loop and any
     * handleEvent still in flight both see the stop.
     */
    private fun stopAll() {
        running = false
        sessionGeneration++ // invalidate any in-flight stream / checks
        cancelActiveStream()
        heartbeat?.cancel()
        heartbeat = null
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Each pass re-reads SecureStore, so a server or topic written by ensureSubscription is used
     * on the next connect. With no token the loop stops; with no server or topic it asks the
     * backend; while blocked it waits.
     */
    suspend fun streamLoop() {
        var backoff = 2000L
        while (scope.isActive && running) {
            val store = SecureStore.get(this)
            val token = store.sessionToken
            if (token.isNullOrEmpty()) {
                running = false
                stopSelf()
                return
            }
            val server = store.ntfyServer
            val topic = store.ntfyTopic
            if (server.isNullOrEmpty() || topic.isNullOrEmpty()) {
                when (ensureSubscription(token)) {
                    SubscribeResult.SessionDead -> { // 401/403: session dead, not transient.
                        revokeSession()
                        running = false
                        stopSelf()
                        return
                    }
                    else -> {}
                }
                // Ok, NoServer and Retry all wait 15 s; after Ok the next pass finds server and
                // topic in the store.
                delay(15_000)
                continue
            }
            // While the app version is blocked, do not connect.
            if (UpdateManager.isBlocked(this)) {
                delay(30_000)
                continue
            }
            // A normal return (end of stream, or running cleared) resets the backoff. A throw from
            // an HTTP error, a cancel or the network keeps it growing.
            try {
                connectAndStream(server, topic)
                backoff = 2000L
            } catch (_: Exception) {
            }
            delay(backoff)
            // Delays after consecutive failures run 2, 4, 8, 16, 32 and 64 s, then 128 s is capped
            // to 120 s. A clean return still waits 2 s before reconnecting.
            backoff = (backoff * 2).coerceAtMost(120_000L)
        }
        stopSelf()
    }

    /**
     * Waits first, then checks. Every exit cancels the stream so streamLoop's blocked read ends
     * and, seeing running false, the loop finishes too. Ok, NoServer and Retry keep the heartbeat
     * going.
     */
    suspend fun heartbeatLoop() {
        while (true) {
            if (!scope.isActive || !running) {
                cancelActiveStream()
                return
            }
            delay(HEARTBEAT_MS)
            val token = SecureStore.get(this).sessionToken
            if (token.isNullOrEmpty()) {
                running = false
                cancelActiveStream()
                return
            }
            UpdateManager.checkVersion(this)
            if (UpdateManager.isBlocked(this)) {
                running = false
                cancelActiveStream()
                return
            }
            when (ensureSubscription(token)) {
                SubscribeResult.SessionDead -> {
                    revokeSession()
                    running = false
                    cancelActiveStream()
                    return
                }
                else -> {}
            }
        }
    }

    /**
     * With a server ending in a slash, topic abc and last id x1, the URL becomes the server
     * without the slash plus /abc/json?since=x1. With no stored id the stream has no since
     * parameter.
     */
    private fun connectAndStream(server: String, initialTopic: String) {
        val store = SecureStore.get(this)
        val since = store.ntfyLastId
            ?.takeIf { it.isNotEmpty() }
            ?.let { "?since=$it" }
            ?: ""
        val url = server.trimEnd('/') + "/$initialTopic/json" + since
        val req = Request.Builder().url(url).build()
        val call = http.newCall(req)
        // Published before execute so a cancel from another thread can interrupt even the connect.
        activeStream = call
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("ntfy HTTP ${resp.code}")
                val body = resp.body!!
                val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
                // The running check only runs between lines; a read blocked waiting for data ends
                // only when data arrives or the call is cancelled.
                while (scope.isActive && running) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    try {
                        handleEvent(JSONObject(line))
                    } catch (_: Exception) {
                        // ignore malformed frame
                    }
                }
            }
        } finally {
            // The identity check keeps a finishing older call from clearing a newer call's
            // reference.
            if (activeStream === call) activeStream = null
        }
    }

    private fun handleEvent(o: JSONObject) {
        // Capture generation at entry.
        val generation = sessionGeneration
        if (!running) return
        // Frames whose event is not message, such as open or keepalive, are ignored.
        if (o.optString("event") != "message") return
        val id = o.optString("id")
        val store = SecureStore.get(this)
        // Deduplicate.
        if (id.isNotEmpty()) {
            // Only the latest id is compared, which skips the message a since= resume replays. The
            // cursor advances before the notification is built, even if that notification is later
            // dropped.
            if (id == store.ntfyLastId) return
            store.ntfyLastId = id
        }
        val title = o.optString("title").ifEmpty { getString(R.string.app_name) }
        val message = o.optString("message")
        val click = o.optString("click")
        val attachment = o.optJSONObject("attachment")
        val imageUrl = attachment?.optString("url")?.takeIf { it.isNotEmpty() }
        // fetchBitmap blocks on the network on this thread, and the session can end meanwhile;
        // hence the generation check below.
        val bitmap = imageUrl?.let { fetchBitmap(it) }

        // Drop the notification if the service stopped or the session changed meanwhile.
        if (!running || generation != sessionGeneration) return

        val open = pendingOpen(click)
        val builder = NotificationCompat.Builder(this, PushChannels.ITEMS)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF4F3B)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
        // With an image, it is both the large icon and the expanded picture, and the large icon is
        // hidden when expanded; otherwise the brand icon and full text are shown.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null as Bitmap?),
            )
        } else {
            builder.setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.ic_brand_large,
                )
            )
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id.hashCode(), builder.build())
    }

    /**
     * Ok when the reply has both server and topic, SessionDead on 401 or 403, NoServer when either
     * is missing, and Retry for other failures, including exceptions and bad JSON.
     */
    private enum class SubscribeResult { Ok, SessionDead, NoServer, Retry }

    private fun ensureSubscription(token: String): SubscribeResult {
        return try {
            val body = ByteArray(0).toRequestBody(null)
            val req = Request.Builder()
                .url(Config.serverUrl(this) + Config.ntfySubscriptionUrl)
                .method("POST", body)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-App-Platform", "android")
                .addHeader("X-App-Version", BuildConfig.VERSION_CODE.toString())
                .build()
            apiHttp.newCall(req).execute().use { r ->
                if (r.code == 401 || r.code == 403) return SubscribeResult.SessionDead
                if (!r.isSuccessful) return SubscribeResult.Retry
                val raw = r.body?.string() ?: return SubscribeResult.Retry
                val data = JSONObject(raw)
                val server = data.optString("server").takeIf { it.isNotEmpty() }
                val topic = data.optString("topic").takeIf { it.isNotEmpty() }
                if (server == null || topic == null) return SubscribeResult.NoServer
                val store = SecureStore.get(this)
                // A new topic clears the cursor, since old ids do not belong to it. Cancelling the
                // stream makes connectAndStream throw, and streamLoop reconnects to the new topic
                // after its backoff delay.
                if (store.ntfyServer != server || store.ntfyTopic != topic) {
                    store.ntfyLastId = null // reset resume cursor with topic
                    store.ntfyServer = server
                    store.ntfyTopic = topic
                    cancelActiveStream() // close the old subscription promptly
                }
                SubscribeResult.Ok
            }
        } catch (_: Exception) {
            SubscribeResult.Retry
        }
    }

    /**
     * stopAll cancels the scope, including the loop that called this, so callers return right
     * after.
     */
    private fun revokeSession() {
        SecureStore.get(this).clearSession()
        UpdateManager.cancelAllDownloads()
        stopAll()
    }

    /**
     * The request code comes from the click URL, so different targets get separate PendingIntents,
     * while equal targets share one that FLAG_UPDATE_CURRENT refreshes. An empty URL opens
     * MainActivity without data.
     */
    private fun pendingOpen(url: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            if (url.isNotEmpty()) data = Uri.parse(url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            this, url.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Any failure returns null and the notification falls back to the text style. Only https URLs
     * on the stored ntfy server's host are fetched.
     */
    private fun fetchBitmap(url: String): Bitmap? { return try {
        // Only fetch from the ntfy server's host over https.
        val uri = Uri.parse(url)
        val expectedHost = Uri.parse(SecureStore.get(this).ntfyServer ?: return null).host
        if (uri.host != expectedHost || uri.scheme != "https") {
            return null
        }
        val req = Request.Builder().url(url).build()
        imgHttp.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            val body = r.body ?: return null
            // An unknown length is -1 and passes this check; readCapped then enforces the limit
            // while reading.
            if (body.contentLength() > MAX_IMG_BYTES) return null
            val bytes = readCapped(body.byteStream(), MAX_IMG_BYTES)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (_: Exception) {
        null
    }
    }

    /**
     * Returns at most limit bytes, reading up to 16 KiB at a time. With the 8 MiB limit a longer
     * body is cut at 8,388,608 bytes and that prefix goes to the decoder.
     */
    private fun readCapped(s: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream(minOf(limit, 64 * 1024))
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (total < limit) {
            val n = s.read(buf, 0, minOf(buf.size, limit - total))
            if (n <= 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    private fun startForegroundSelf() {
        val notif = foregroundNotification()
        // From API 34 startForeground takes a service type, which must match the one declared for
        // the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FG_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(FG_ID, notif)
        }
    }

    private fun foregroundNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val icon = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_brand_large,
        )
        // Minimum priority and ongoing, so the persistent notice stays low in the shade and cannot
        // be swiped away.
        return NotificationCompat.Builder(this, PushChannels.SERVICE)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF4F3B)
            .setLargeIcon(icon)
            .setContentTitle(getString(R.string.push_fg_title))
            .setContentText(getString(R.string.push_fg_text))
            .setOngoing(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.zentania.app.push.STOP"
        const val ACTION_RESTART = "com.zentania.app.push.RESTART"

        private const val FG_ID = 1
        /**
         * 8 MiB, applied to both the declared length and the bytes actually read.
         */
        private const val MAX_IMG_BYTES = 8 * 1024 * 1024
        // Heartbeat for version kill-switch and session revocation without push.
        private const val HEARTBEAT_MS = 60_000L

        /** Start or re-schedule the foreground subscriber. */
        fun start(context: Context) {
            // onStartCommand treats every action other than ACTION_STOP alike, so RESTART simply
            // starts the loops if they are not running.
            val intent = Intent(context, NtfyPushService::class.java)
                .setAction(ACTION_RESTART)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // onStartCommand still calls startForeground before stopAll removes the notification
            // and stops the service.
            context.startService(
                Intent(context, NtfyPushService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
