/*
 * Fetches a version policy from the server, keeps a persisted hard floor that can block the
 * installed build, and downloads, verifies and hands off update APKs. checkVersion parses the
 * policy, drops stale responses through the VersionGate epoch, raises the stored floor and
 * notifies listeners on the main thread. startDownload launches downloadAndVerify, which streams
 * the body to a cache file on IO and then checks length, SHA-256, package name, version code,
 * signer and floor before recording pendingInstall. Progress is one shared StateFlow; writes from
 * a download pass an owner-token check, so a cancelled or superseded download cannot overwrite
 * newer state.
 */
package com.zentania.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.zentania.app.BuildConfig
import com.zentania.app.Config
import com.zentania.app.data.SecureStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * APP 版本策略（stable + beta 双轨）+ 硬下限，以及安装包的下载、校验与安装。
 *   minimum_build : 硬下限（低于此必须升级）
 *   stable        : 稳定版
 *   beta          : 测试版
 * 文中版本号 10 为当前安装包的版本号。
 */
object UpdateManager {

    /**
     * One downloadable build as built by parseRelease; code is compared with
     * BuildConfig.VERSION_CODE and the floor, while sha256 and size are checked after download,
     * and an empty hash or a size of 0 skips that check.
     */
    data class Release(
        val version: String,
        val code: Int,
        val notes: String,
        val sha256: String,
        val size: Long,
        val downloadUrl: String,
        /** 该版本的通道："stable" 稳定版 / "beta" 测试版。
            beta 通道下载时附带会话 Token。 */
        val channel: String
    )

    /** 版本策略快照：硬下限 + 稳定版 + 测试版。 */
    data class VersionPolicy(
        val minCode: Int,
        val stable: Release?,
        val beta: Release?
    ) {
        /** 所有通道中版本号最高的一个。 */
        val best: Release? get() {
            // Chosen by code alone: stable 12 and beta 14 gives beta; on equal codes maxByOrNull
            // keeps the first, stable.
            return listOfNotNull(stable, beta).maxByOrNull { it.code }
        }
        /** 是否存在满足硬下限的版本。 */
        val stableSatisfies: Boolean get() {
            // True when any release, stable or beta, reaches minCode.
            return satisfying != null
        }
        /** 当前是不是被阻断（当前安装版本低于硬下限）。 */
        val myBlocked: Boolean get() = BuildConfig.VERSION_CODE < minCode
        /** 有没有比当前安装版本更新的可下载版本（含 beta）。 */
        val newerAvailable: Boolean get() {
            // With neither release present there is nothing to offer.
            val candidate = best ?: return false
            return candidate.code > BuildConfig.VERSION_CODE
        }
        /** 满足硬下限的最高版本。 */
        val satisfying: Release? get() {
            // Example: minCode 13, stable 12, beta 14 gives beta; if both were below 13 the result
            // is null.
            return listOfNotNull(stable, beta).filter { it.code >= minCode }
                .maxByOrNull { it.code }
        }
    }

    /**
     * States of the single shared progress flow; every non-Idle state carries the release it
     * belongs to.
     */
    sealed class UpdateProgress {
        object Idle : UpdateProgress()
        data class Downloading(val release: Release, val downloaded: Long, val total: Long) : UpdateProgress()
        data class Verifying(val release: Release) : UpdateProgress()
        data class Ready(val release: Release, val apk: File) : UpdateProgress()
        data class Failed(val release: Release, val reason: String) : UpdateProgress()
    }

    /**
     * Both callbacks have empty defaults so implementers override only what they need;
     * notifyChecked and notifyBlocked deliver them on the main looper.
     */
    interface Listener {
        fun onVersionChecked(policy: VersionPolicy?, updateAvailable: Boolean, message: String?) {}
        fun onBlockStateChanged(blocked: Boolean, policy: VersionPolicy?) {}
    }

    /**
     * Minimum gap between Downloading publications, so a fast transfer does not emit a state for
     * every 64 KiB buffer.
     */
    private const val PROGRESS_INTERVAL_MS = 150L

    /**
     * Cleared on a missing token, any non-2xx reply or an exception, but left unchanged when a
     * response is discarded as stale.
     */
    @Volatile
    var lastPolicy: VersionPolicy? = null
        private set

    /**
     * Compared by identity in publish and in startDownload's result handling; clearing it on
     * cancellation makes late results from the old job go nowhere.
     */
    @Volatile
    internal var progressOwner: Any? = null

    /**
     * Invoked by publish with every state it accepts, on whichever thread publish runs.
     */
    @Volatile
    internal var progressSink: ((UpdateProgress) -> Unit)? = null

    private val _progress = MutableStateFlow<UpdateProgress>(UpdateProgress.Idle)
    val progress: StateFlow<UpdateProgress> = _progress.asStateFlow()

    /**
     * SupervisorJob keeps one failed check from cancelling later ones in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Download jobs run on Main so startDownload's result handling is on the main thread, while
     * downloadApk moves the blocking transfer onto IO.
     */
    val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Redirects are off, so a 3xx reply is a non-2xx status for checkVersion and an unsuccessful
     * response for downloadAndVerify.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Set through onCallReady before execute, so cancelActiveDownload can reach the request as
     * soon as it exists.
     */
    @Volatile
    var flightCall: Call? = null
    /**
     * Added before execute and removed in the finally block, so cancelAllDownloads also reaches
     * downloads started directly through downloadApk.
     */
    private val activeCalls =
        java.util.concurrent.ConcurrentHashMap.newKeySet<Call>()
    private var flightJob: Job? = null

    @Volatile
    var pendingInstall: PendingInstall? = null
        private set

    internal val listeners = mutableListOf<Listener>()
    /**
     * Supplies the epoch that checkVersion takes before its request and tests with applyIfFresh
     * afterwards, plus the shouldAnnounce test for silent checks.
     */
    private val gate = VersionGate()

    fun addListener(l: Listener) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: Listener) { synchronized(listeners) { listeners.remove(l) } }

    /**
     * Always posts rather than running inline, so callbacks arrive asynchronously even when the
     * caller is already on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private fun notifyBlocked(blocked: Boolean, policy: VersionPolicy?) {
        onMain {
            // Copying under the lock lets a listener remove itself during its callback.
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it.onBlockStateChanged(blocked, policy) }
        }
    }

    private fun notifyChecked(policy: VersionPolicy?, updateAvailable: Boolean, message: String?) {
        onMain {
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it.onVersionChecked(policy, updateAvailable, message) }
        }
    }

    /**
     * When this is false, resumeInstall opens the settings screen from unknownSourcesIntent
     * instead of the installer.
     */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The authority must match a FileProvider declared as packageName plus .fileprovider, or
     * getUriForFile throws; the read grant lets the installer open the content URI.
     */
    fun installApk(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Cancelling makes the blocked execute or read throw, which downloadAndVerify reports as
     * Cancelled because isCanceled is then true.
     */
    fun cancelDownload(call: Call?) {
        call?.let {
            try { it.cancel() } catch (e: Exception) {}
            activeCalls.remove(it)
        }
    }

    /**
     * Stops every tracked call and the current job, forgets the pending install and releases
     * ownership, so late publishes from those downloads are ignored.
     */
    fun cancelAllDownloads() {
        for (call in activeCalls) {
            try { call.cancel() } catch (e: Exception) {}
        }
        activeCalls.clear()
        flightJob?.cancel()
        pendingInstall = null
        progressOwner = null
        _progress.value = UpdateProgress.Idle
    }

    /**
     * Unlike cancelAllDownloads, this stops only the startDownload call and job and keeps
     * pendingInstall.
     */
    fun cancelActiveDownload() {
        cancelDownload(flightCall)
        flightJob?.cancel()
        progressOwner = null
        _progress.value = UpdateProgress.Idle
    }

    /**
     * Only Failed is reset, so dismissing an error cannot hide an active download or a Ready
     * result.
     */
    fun acknowledgeProgress() {
        if (_progress.value is UpdateProgress.Failed) {
            _progress.value = UpdateProgress.Idle
        }
    }

    fun isDownloading() = flightJob?.isActive == true

    /**
     * Returns false while a job is active. Otherwise it takes a fresh owner token and shows
     * Downloading at 0 of release.size; Ok and Failed update the flow only if this owner still
     * holds progress, and Cancelled returns to Idle under the same check.
     */
    fun startDownload(context: Context, release: Release): Boolean {
        if (isDownloading()) return false
        val app = context.applicationContext
        val owner = Any()
        progressOwner = owner
        _progress.value = UpdateProgress.Downloading(release, 0, release.size)
        flightJob = downloadScope.launch {
            val result = downloadApk(app, release, onCallReady = { flightCall = it }, owner = owner)
            when (result) {
                is DownloadResult.Ok -> if (progressOwner === owner) {
                    _progress.value = UpdateProgress.Ready(release, result.apk)
                }
                is DownloadResult.Failed ->
                    publish(owner, UpdateProgress.Failed(release, result.reason))
                DownloadResult.Cancelled -> if (progressOwner === owner) {
                    progressOwner = null
                    _progress.value = UpdateProgress.Idle
                }
            }
        }
        return true
    }

    /**
     * Writes are dropped unless owner is the current progressOwner by identity.
     */
    internal fun publish(owner: Any, state: UpdateProgress) {
        if (progressOwner === owner) {
            _progress.value = state
            progressSink?.invoke(state)
        }
    }

    /**
     * Only a Ready state is reset, so clearing during another download leaves its progress alone.
     */
    fun clearPendingInstall(context: Context) {
        pendingInstall = null
        if (_progress.value is UpdateProgress.Ready) {
            _progress.value = UpdateProgress.Idle
        }
    }

    /**
     * The timeout, host, connect and TLS exceptions are all IOExceptions, so they must be matched
     * before the general IOException case.
     */
    fun describeDownloadError(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "网络超时，下载未完成，请检查网络后重试"
        is UnknownHostException,
        is ConnectException,
        is SSLException -> "无法连接服务器，请检查网络后重试"
        is IOException -> "网络中断，下载未完成，请重试"
        else -> "下载失败，请重试"
    }

    /**
     * Without a token, or on 401, 403, 404, 503 or any other non-2xx reply, it clears lastPolicy
     * and reports a null policy with no message. A 2xx body becomes a VersionPolicy that is
     * dropped if its epoch is stale, else stored, applied as the hard floor and announced; silent
     * checks announce only when shouldAnnounce agrees for the best code or the installed build is
     * blocked.
     */
    suspend fun checkVersion(context: Context, silent: Boolean = false): VersionPolicy? =
        withContext(Dispatchers.IO) {
            val token = SecureStore.get(context).sessionToken
            if (token.isNullOrEmpty()) {
                lastPolicy = null
                notifyChecked(null, false, null)
                return@withContext null
            }
            // Read before the request so applyIfFresh can judge this response against the epoch it
            // started in.
            val epoch = gate.begin()
            val req = Request.Builder()
                .url(Config.serverUrl(context) + Config.versionUrl)
                .header("Authorization", "Bearer $token")
                .build()
            try {
                val policy = http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    when (resp.code) {
                    401 -> {
                        lastPolicy = null
                        notifyChecked(null, false, null)
                        return@withContext null
                    }
                    403, 404, 503 -> {
                        // 客户端版本错误或功能关闭：静默，不提示检查失败
                        lastPolicy = null
                        notifyChecked(null, false, null)
                        return@withContext null
                    }
                    !in 200..299 -> {
                        // 其他服务端错误：静默
                        lastPolicy = null
                        notifyChecked(null, false, null)
                        return@withContext null
                    }
                    else -> {}
                }
                // A body that is not a JSON object throws here and ends in the catch branch.
                val o = JSONObject(body)
                val minRaw = o.optInt("minimum_build", 0)
                // A missing, zero or negative minimum_build falls back to 11, the same default
                // applyHardFloor uses.
                val min = if (minRaw > 0) minRaw else 11
                // parseRelease returns null for a code of 0 or below, so such an entry counts as
                // absent.
                val stable = o.optJSONObject("stable")?.let { parseRelease(it, "stable") }
                val beta = o.optJSONObject("beta")?.let { parseRelease(it, "beta") }
                VersionPolicy(min, stable, beta)
                }
                // A stale response returns null without touching lastPolicy or notifying anyone.
                if (!gate.applyIfFresh(epoch)) return@withContext null
                lastPolicy = policy
                // Runs before the announce decision, so the stored floor and block listeners
                // update even when this check stays silent.
                applyHardFloor(context, policy.minCode)
                val best = policy.best
                val updateAvailable = policy.newerAvailable
                // 静默检查命中同一目标版本时不再重复通知（见 VersionGate）
                val announce = !silent || (best != null
                    && gate.shouldAnnounce(best.code, policy.minCode)) || policy.myBlocked
                // Example with installed code 10: best code 12 on beta gives the new-version text
                // with the test-build suffix; best code 10 gives null; no release gives the
                // up-to-date text.
                val message = when {
                    best == null -> "已是最新版本"
                    best.code > BuildConfig.VERSION_CODE ->
                        "发现新版本 ${best.version}".let {
                            val channel = if (best.channel == "beta") "（测试版）" else ""
                            "$it$channel"
                        }
                    else -> null
                }
                if (announce) notifyChecked(policy, updateAvailable, message)
                policy
            } catch (e: Exception) {
                // 手动检查时提示失败，后台检查静默
                lastPolicy = null
                notifyChecked(null, false, if (silent) null else "检查更新失败")
                null
            }
        }

    /**
     * The application context keeps the coroutine from holding an Activity.
     */
    fun checkVersionAsync(context: Context) {
        scope.launch { checkVersion(context.applicationContext, silent = true) }
    }

    fun checkVersionManual(context: Context) {
        scope.launch { checkVersion(context.applicationContext, silent = false) }
    }

    /**
     * The stored floor only rises: stored 15 with a server minimum of 13 stays 15. The block
     * notification compares against this call's floor, and the session epoch is bumped on every
     * call.
     */
    fun applyHardFloor(context: Context, minCode: Int) {
        val floor = if (minCode > 0) minCode else 11
        SecureStore.get(context).let {
            if (floor > it.forceBlockedMinCode) it.forceBlockedMinCode = floor
        }
        bumpSessionEpoch()
        notifyBlocked(BuildConfig.VERSION_CODE < floor, lastPolicy)
    }

    /**
     * A stored value below zero disables blocking.
     */
    fun isBlocked(context: Context): Boolean {
        val min = SecureStore.get(context).forceBlockedMinCode
        return min >= 0 && BuildConfig.VERSION_CODE < min
    }

    /**
     * 安装闸门：目标版本低于已记录的硬下限时返回拒绝原因。min<0 = 不拦。
     */
    fun installGateReason(context: Context, release: Release): String? {
        // Example: stored floor 14 rejects code 13 and accepts 14; a negative stored value accepts
        // everything.
        val min = SecureStore.get(context).forceBlockedMinCode
        if (min >= 0 && release.code < min) {
            return "该版本已不满足当前最低要求（需要 ≥ $min），请重新检查更新"
        }
        return null
    }

    fun bumpSessionEpoch() {
        gate.bumpSessionEpoch()
    }

    /**
     * One file per channel, so a later download on the same channel overwrites the earlier APK.
     */
    private fun apkFile(context: Context, channel: String): File {
        val dir = File(context.cacheDir, "apk").apply { mkdirs() }
        return File(dir, "dada-$channel.apk")
    }

    /**
     * Lowercase hex output matches the lowercased sha256 from parseRelease; the comparison also
     * ignores case.
     */
    fun sha256Hex(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A leading slash marks a server-relative path joined to serverUrl; other values pass through,
     * blank ones yield null.
     */
    private fun resolveUrl(serverUrl: String, downloadUrl: String): String? = when {
        downloadUrl.isBlank() -> null
        downloadUrl.startsWith("/") -> serverUrl + downloadUrl
        else -> downloadUrl
    }

    private fun parseRelease(o: JSONObject, channel: String): Release? {
        val code = o.optInt("code", 0)
        if (code <= 0) return null
        return Release(
            version = o.optString("version"),
            code = code,
            notes = o.optString("notes"),
            sha256 = o.optString("sha256").lowercase(Locale.ROOT),
            size = o.optLong("size", 0L),
            downloadUrl = o.optString("download_url"),
            channel = channel
        )
    }

    /**
     * markHandedOff replaces the current value with a copy whose handedOff is true.
     */
    data class PendingInstall(
        val apk: File,
        val release: Release,
        val handedOff: Boolean = false
    )

    /**
     * Cancelled is kept apart from Failed so startDownload returns to Idle instead of showing an
     * error.
     */
    sealed class DownloadResult {
        data class Ok(val apk: File) : DownloadResult()
        data class Failed(val reason: String) : DownloadResult()
        object Cancelled : DownloadResult()
    }

    /**
     * Hashes the first signer's certificate; with no signer info it returns null, which verifyApk
     * treats as a mismatch.
     */
    private fun archiveSignatureDigest(info: PackageInfo): String? {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        } ?: return null
        val sig = sigs.firstOrNull() ?: return null
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Any lookup failure yields null, which makes verifyApk reject the package.
     */
    private fun ownSignatureDigest(context: Context): String? = try {
        val pm = context.packageManager
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
        archiveSignatureDigest(pi)
    } catch (e: Exception) {
        null
    }

    /**
     * Returns null only when the archive parses, has this app's package name, a version code above
     * the installed one and the same first-signer digest; otherwise it returns the first failing
     * reason.
     */
    fun verifyApk(context: Context, apk: File): String? {
        val pm = context.packageManager
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.PackageInfoFlags.of(
                    (PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES).toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
            )
        } ?: return "无法解析安装包"
        if (pi.packageName != context.packageName) return "包名不符"
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps the low 32 bits of longVersionCode, the plain version code.
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
        if (code <= BuildConfig.VERSION_CODE) return "不是更新版本"
        val ownSig = ownSignatureDigest(context)
        val newSig = archiveSignatureDigest(pi)
        if (ownSig != null && newSig != null && ownSig == newSig) return null
        return "签名不一致"
    }

    /**
     * Without an owner it gets a fresh token that never matches progressOwner, so its publish
     * calls do nothing and only onProgress reports bytes.
     */
    suspend fun downloadApk(
        context: Context,
        release: Release,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        onCallReady: (Call) -> Unit = {},
        owner: Any = Any()
    ): DownloadResult = withContext(Dispatchers.IO) {
        downloadAndVerify(context, release, onProgress, onCallReady, owner)
    }

    internal fun downloadAndVerify(
        context: Context,
        release: Release,
        onProgress: (Long, Long) -> Unit,
        onCallReady: (Call) -> Unit,
        owner: Any
    ): DownloadResult {
        val store = SecureStore.get(context)
        // beta 通道下载附带会话 Bearer Token
        val channel = release.channel
        val resolvedUrl = resolveUrl(Config.serverUrl(context), release.downloadUrl)
            ?: return DownloadResult.Failed("下载地址不合法")
        // 只允许可信来源的下载地址（见 Config.isTrustedUrl）
        if (!Config.isTrustedUrl(context, resolvedUrl)) {
            return DownloadResult.Failed("下载地址不在可信来源")
        }
        // Only beta downloads carry the session token, and only when one is stored.
        val useBearer = channel == "beta"
        val req = Request.Builder().url(resolvedUrl).apply {
            if (useBearer) {
                store.sessionToken?.let { header("Authorization", "Bearer $it") }
            }
        }.build()

        val dest = apkFile(context, channel)
        // newBuilder shares the connection pool and keeps the no-redirect setting, adding a longer
        // read timeout for large bodies.
        val downloadHttp: OkHttpClient = http.newBuilder()
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val call = downloadHttp.newCall(req)
        // Registered before onCallReady and execute so cancelAllDownloads reaches it at any point;
        // finally removes it on every exit.
        activeCalls.add(call)
        onCallReady(call)
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    return DownloadResult.Failed(
                        when (resp.code) {
                            404 -> "安装包尚未发布"
                            401, 403 -> "没有下载权限，请重新登录后重试"
                            else -> "服务器暂时不可用（HTTP ${resp.code}），请稍后重试"
                        }
                    )
                }
                val body = resp.body ?: return DownloadResult.Failed("下载内容为空")
                val contentLength = body.contentLength()
                // Without a server length the policy size is used; both may be 0, which leaves
                // total at 0.
                val total = if (contentLength > 0) contentLength else release.size
                var downloaded = 0L

                body.source().inputStream().use { input ->
                    FileOutputStream(dest).use { out ->
                        val buf = ByteArray(65536)
                        publish(owner, UpdateProgress.Downloading(release, 0L, total))
                        var lastProgressAt = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            downloaded += n
                            onProgress(downloaded, total)
                            // 按间隔节流进度发布；下载到总长时总会发布
                            val now = SystemClock.uptimeMillis()
                            // Skips publishing within 150 ms of the last one unless a known total
                            // has been reached: total 1000 with 1000 downloaded publishes even 10
                            // ms later; with total 0 only the interval applies.
                            if (now - lastProgressAt < PROGRESS_INTERVAL_MS && (total <= 0 || downloaded < total)) {
                                continue
                            }
                            publish(owner, UpdateProgress.Downloading(release, downloaded, total))
                            lastProgressAt = now
                        }
                    }
                }
                // Publishes the final count the throttle may have skipped.
                publish(owner, UpdateProgress.Downloading(release, downloaded, total))
                // Checked only when the server declared a length; any other byte count deletes the
                // file.
                if (contentLength > 0 && downloaded != contentLength) {
                    dest.delete()
                    return DownloadResult.Failed("下载不完整，请重试")
                }
            }
        } catch (e: Exception) {
            dest.delete()
            // A cancelled call surfaces as an exception; isCanceled tells it apart from a network
            // failure.
            return if (call.isCanceled()) {
                DownloadResult.Cancelled
            } else {
                DownloadResult.Failed(describeDownloadError(e))
            }
        } finally {
            activeCalls.remove(call)
        }

        publish(owner, UpdateProgress.Verifying(release))
        // Checks run size, hash, package parse, then floor; each failure deletes the file so no
        // unverified APK stays in the cache.
        if (release.size > 0 && dest.length() != release.size) {
            dest.delete()
            return DownloadResult.Failed("安装包大小不符")
        }
        if (release.sha256.isNotEmpty() &&
            !sha256Hex(dest).equals(release.sha256, ignoreCase = true)
        ) {
            dest.delete()
            return DownloadResult.Failed("安装包校验失败（SHA-256 不一致），请重试")
        }
        verifyApk(context, dest)?.let {
            dest.delete()
            return DownloadResult.Failed(it)
        }
        // 下载期间硬下限可能已提高，再过一次安装闸门
        installGateReason(context, release)?.let {
            dest.delete()
            return DownloadResult.Failed(it)
        }
        if (useBearer) {
            // If isOwner is false or the token is gone, the beta file is discarded as Cancelled
            // and never recorded for install.
            if (!store.isOwner || store.sessionToken.isNullOrEmpty()) {
                dest.delete()
                return DownloadResult.Cancelled
            }
            // 记录 beta 安装包路径
            store.pendingBetaApkPath = dest.absolutePath
        }
        // Ready is set on the flow by startDownload; this only records the file for resumeInstall.
        pendingInstall = PendingInstall(dest, release)
        return DownloadResult.Ok(dest)
    }

    fun markHandedOff(p: PendingInstall) {
        // Ignored unless p is the current value or points to the same file.
        if (pendingInstall !== p && pendingInstall?.apk != p.apk) return
        pendingInstall = p.copy(handedOff = true)
    }

    /**
     * Returns true after launching the installer, or the unknown-sources settings when installs
     * are not allowed, if the floor still allows the release and the file exists. A missing file
     * clears pendingInstall; a floor rejection alone keeps it.
     */
    fun resumeInstall(context: Context, p: PendingInstall): Boolean {
        if (installGateReason(context, p.release) == null && p.apk.exists()) {
            if (canInstall(context)) {
                installApk(context, p.apk)
            } else {
                context.startActivity(unknownSourcesIntent(context))
            }
            return true
        }
        if (!p.apk.exists()) {
            pendingInstall = null
        }
        return false
    }
}
