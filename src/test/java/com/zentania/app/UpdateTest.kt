/*
 * Exercises the update flow against the stub server's policy.json and APK files. It covers the
 * version check after sign-in and what it echoes to the page, the update offer and its
 * once-per-target rule, and download with progress and cancel. It also covers verification of
 * size, hash, floor, package, version and signer, the hard-block screen, and the VersionPolicy,
 * VersionGate and UpdateProgressText helpers. The build under test reports code 10, and POLICY
 * offers stable 1.0.1 as code 11 with floor 1. Several tests rewrite policy.json between steps, so
 * later requests see the new policy without a server restart.
 */
package com.zentania.app

import android.content.Intent
import android.widget.TextView
import com.zentania.app.ui.BlockedUpdateActivity
import com.zentania.app.update.UpdateManager
import com.zentania.app.update.UpdateManager.DownloadResult
import com.zentania.app.update.UpdateManager.Release
import com.zentania.app.update.UpdateManager.UpdateProgress
import com.zentania.app.update.UpdateManager.VersionPolicy
import com.zentania.app.update.UpdateProgressText
import com.zentania.app.update.VersionGate
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 12: version check, update from the main screen, hard block; and their rules. */
class UpdateTest : AppTest() {
    /**
     * Texts of the top activity's window, used to read the block screen.
     */
    private fun screenTexts() = phone.texts(phone.top!!.window.decorView)

    /** The JSON the app echoed to window.dadaUpdateResult. */
    private fun echoed(): JSONObject {
        // The last script run in the WebView must be a dadaUpdateResult call whose single argument
        // is a JSON string literal.
        val script = shadowOf(phone.web!!).lastEvaluatedJavascript!!
        val arg = script.substringAfter("window.dadaUpdateResult(").removeSuffix(")")
        // The argument is a quoted JS string, so JSONTokener first decodes it to a String, which
        // JSONObject then parses as the result.
        return JSONObject(JSONTokener(arg).nextValue() as String)
    }

    @Test
    fun versionCheckEchoesAndOffersNewerRelease_onlyOncePerTargetWhenSilent() {
        start().launch()
        // No version request is made before sign-in.
        assertEquals(0, requests("GET /api/app/version"))
        signIn()
        assertTrue(phone.waitFor { dialogTexts().contains("发现新版本 1.0.1") })
        val result = echoed()
        // my_code 10 is the build under test; min 1 and best code 11 come from POLICY.
        assertEquals(10, result.getInt("my_code"))
        assertEquals(1, result.getInt("min"))
        assertFalse(result.getBoolean("blocked"))
        assertTrue(result.getBoolean("newer"))
        assertEquals(11, result.getJSONObject("best").getInt("code"))
        phone.tap("稍后")

        // Pause and resume start a second, silent check. Target 11 with floor 1 was already
        // announced, so no dialog follows.
        phone.pause(); phone.resume()
        assertTrue(phone.waitFor { requests("GET /api/app/version") == 2 })
        // The short wait gives a late dialog time to appear before the null check.
        phone.wait(0.3)
        assertNull(phone.dialog)
        // A check the page asks for announces the target again, even one already offered.
        phone.page("""{"type":"check_update"}""")
        assertTrue(phone.waitFor { dialogTexts().contains("发现新版本 1.0.1") })
        phone.tap("稍后")

        // A failed check echoes nothing; one with no newer release echoes that, with no offer.
        File(folder.root, "policy.json").writeText("not json")
        // The policy cannot be parsed, so nothing new is echoed and the last echo from the good
        // check still says newer.
        phone.page("""{"type":"check_update"}""")
        // The count of 4 includes this failed request.
        assertTrue(phone.waitFor { requests("GET /api/app/version") == 4 })
        phone.wait(0.3)
        assertTrue(echoed().getBoolean("newer"))
        File(folder.root, "policy.json").writeText("""{"minimum_build": 1}""")
        phone.page("""{"type":"check_update"}""")
        // With no release in the policy, the echo reports ok, no newer release and the up-to-date
        // text in error, and no dialog follows.
        assertTrue(phone.waitFor { !echoed().getBoolean("newer") })
        assertTrue(echoed().getBoolean("ok"))
        assertEquals("已是最新版本", echoed().getString("error"))
        assertNull(phone.dialog)
    }

    @Test
    fun unknownTokenGetsNoAnnouncement() {
        start().launch()
        // The stub server does not list this token: the check runs, but neither a dialog nor an
        // echo follows.
        signIn(token = "unknown")
        assertTrue(phone.waitFor { requests("GET /api/app/version") == 1 })
        phone.wait(0.3)
        assertNull(phone.dialog)
        // Comparing with != true lets a null last script, meaning nothing was evaluated, pass as
        // well.
        assertTrue(shadowOf(phone.web!!).lastEvaluatedJavascript?.contains("dadaUpdateResult") != true)
    }

    @Test
    fun updateDownloadsVerifiesAndInstallsThroughFileProvider_afterUnknownSourcesGrant() {
        start().launch()
        signIn()
        phone.waitFor { phone.dialog != null }
        phone.tap("立即更新")
        assertTrue(phone.waitFor { phone.outside.isNotEmpty() })
        // Without the unknown-sources permission, the update tap first sends the user to that
        // system setting.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.outside.single().action)
        phone.set("install-permission", "on")
        // After the grant, resuming carries on to the install intent without another tap.
        phone.pause(); phone.resume()
        val install = phone.outside.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's FileProvider under the name dada-stable.apk for this
        // stable release.
        assertEquals("content://com.example.app.fileprovider/apk/dada-stable.apk", install.dataString)
        // The installer gets read access to the content URI through this grant flag.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun progressDialogShowsBytesAndCancelStopsDownload() {
        // This socket sends headers for 100000 bytes and the first 2048 bytes, then stalls, so the
        // download stays part-way.
        val stall = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            stall.accept().use { s ->
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".toByteArray() + ByteArray(2048))
                s.getOutputStream().flush()
                Thread.sleep(30_000)
            }
        }
        // download_url points at the stalling socket, and size matches its Content-Length.
        start("""{"minimum_build": 1, "stable": {"version": "1.0.1", "code": 11, "notes": "", "apk": "app-11.apk", "size": 100000,
            "download_url": "http://127.0.0.1:${stall.localPort}/a.apk"}}""").launch()
        signIn()
        phone.waitFor { phone.dialog != null }
        // The device clock starts near 0; a phone's uptime is past the 150 ms progress throttle.
        phone.wait(0.2)
        phone.tap("立即更新")
        // At 2048 of 100000 bytes, 2048/1024 shows as 2 KB, 100000/1024 ≈ 97.7 shows as 98 KB, and
        // 2048·100/100000 = 2.05 shows as 2%.
        assertTrue(phone.waitFor { dialogTexts().contains("2 KB / 98 KB") })
        assertTrue(dialogTexts().containsAll(listOf("正在更新", "正在下载 1.0.1…", "2%")))
        phone.tap("取消")
        // Cancel puts progress back to Idle, closes the dialog and ends the download.
        assertTrue(phone.waitFor { UpdateManager.progress.value == UpdateProgress.Idle && phone.dialog == null })
        assertFalse(UpdateManager.isDownloading())
        stall.close()
    }

    @Test
    fun failedDownloadOffersRetryAndClose() {
        // A sha256 of "00" cannot match the APK's digest, so every download of it fails
        // verification.
        start(POLICY.replace("\"apk\"", "\"sha256\": \"00\", \"apk\"")).launch()
        signIn()
        phone.waitFor { phone.dialog != null }
        phone.tap("立即更新")
        assertTrue(phone.waitFor { dialogTexts().contains("更新失败") })
        assertTrue(dialogTexts().contains("安装包校验失败（SHA-256 不一致），请重试"))
        phone.tap("重试")
        // Retry downloads again, making the second apk request, and fails the same way.
        assertTrue(phone.waitFor { requests("GET /api/app/apk") == 2 && dialogTexts().contains("更新失败") })
        phone.tap("关闭")
        assertNull(phone.dialog)
        // Closing after a failure leaves progress at Idle.
        assertEquals(UpdateProgress.Idle, UpdateManager.progress.value)
    }

    /**
     * Writes a minimal manifest for buildApk; the test sets versionCode and package so that one of
     * them at a time differs from the app's.
     */
    private fun manifest(code: Int, pkg: String = "com.example.app"): File {
        val dir = folder.newFolder()
        return File(dir, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
                    android:versionCode="$code" android:versionName="1.0.$code">
                    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29" /><application /></manifest>""",
            )
        }
    }

    @Test
    fun hardBlockDownloadsSatisfyingRelease_backGoesHome() {
        // Floor 12 is above build 10, and the stable release reaches it, so the block screen
        // offers that release.
        start("""{"minimum_build": 12, "stable": {"version": "1.0.12", "code": 12, "notes": "必须更新", "apk": "app-12.apk"}}""")
        // versionCode 12 lets this APK pass both the newer-version and floor checks.
        buildApk(File(folder.root, "app-12.apk"), manifest(12))
        // The install permission is already granted, so the install intent follows the download
        // directly.
        phone.set("install-permission", "on")
        phone.launch()
        signIn()
        assertTrue(phone.waitFor { phone.top is BlockedUpdateActivity })
        assertTrue(screenTexts().contains("需要升级到新版本"))
        assertTrue(screenTexts().any { it.startsWith("服务器要求最低版本 12，当前 10。") && it.contains("更新说明：必须更新") })
        assertTrue(screenTexts().contains("当前版本 1.0.0-beta.9（10）"))
        phone.tap("立即更新到 1.0.12")
        assertTrue(phone.waitFor { phone.outside.any { it.type == "application/vnd.android.package-archive" } })
        assertEquals("content://com.example.app.fileprovider/apk/dada-stable.apk", phone.outside.last().dataString)
        assertTrue(screenTexts().contains("请完成安装"))
        // Back from the installer without installing: the install is offered again.
        phone.resume()
        assertTrue(screenTexts().contains("安装 1.0.12"))
        phone.back()
        // Back on the block screen goes to the home screen, not into the app; when the check
        // fails, the message lists every outside intent.
        assertTrue(phone.outside.map { "${it.action} ${it.categories}" }.toString(), phone.outside.last().hasCategory(Intent.CATEGORY_HOME))
        // The floor from the policy is stored.
        assertEquals(12, store.forceBlockedMinCode)
    }

    @Test
    fun blockWithoutSatisfyingReleaseRechecks_upgradeRequiredStopsPush_floorStays() {
        // Starting with floor 1 lets sign-in start push as usual.
        start("""{"minimum_build": 1, "stable": {"version": "1.0.1", "code": 11, "notes": "", "apk": "app-11.apk"}}""").launch()
        signIn()
        assertTrue(phone.service != null)
        // The server now requires 12, and no release reaches it yet.
        File(folder.root, "policy.json").writeText("""{"minimum_build": 12, "stable": {"version": "1.0.1", "code": 11, "apk": "app-11.apk"}}""")
        // The upgrade_required message alone stops push and stores floor 12, before any check
        // comes back.
        phone.page("""{"type":"upgrade_required","min_version_code":12}""")
        assertNull(phone.service)
        assertEquals(12, store.forceBlockedMinCode)
        assertTrue(phone.waitFor { phone.top is BlockedUpdateActivity && screenTexts().contains("服务器要求升级") })
        assertTrue(screenTexts().any { it.startsWith("服务器已将最低版本提升到 12") })
        val before = requests("GET /api/app/version")
        phone.tap("重试")
        // Retry makes exactly one check.
        assertTrue(phone.waitFor { requests("GET /api/app/version") == before + 1 })
        // Advancing the main looper by 30 s makes the block screen check again on its own.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        assertTrue(phone.waitFor { requests("GET /api/app/version") == before + 2 })
        // A check applied while a later one is in flight voids the later one, so that one lands first.
        phone.wait(0.5)
        // The release arrives: one Retry shows it.
        File(folder.root, "policy.json").writeText("""{"minimum_build": 12, "stable": {"version": "1.0.2", "code": 12, "apk": "app-12.apk"}}""")
        phone.tap("重试")
        assertTrue(phone.waitFor { screenTexts().contains("立即更新到 1.0.2") })
        // A policy that goes back to minimum 1 leaves the floor at 12.
        File(folder.root, "policy.json").writeText(POLICY)
        phone.page("""{"type":"check_update"}""")
        assertTrue(phone.waitFor { requests("GET /api/app/version") >= before + 4 })
        phone.wait(0.2)
        // A policy back at minimum 1 leaves the stored floor at 12, so the app stays blocked.
        assertEquals(12, store.forceBlockedMinCode)
        assertTrue(UpdateManager.isBlocked(phone.app))
    }

    /**
     * Calls downloadApk directly with a release whose sha and size default to empty and 0. The Ok
     * case shows those values are then not checked.
     */
    private fun download(apk: String, sha: String = "", size: Long = 0): DownloadResult {
        File(folder.root, "policy.json").writeText("""{"stable": {"version": "1.0.1", "code": 11, "apk": "$apk"}}""")
        val r = Release("1.0.1", 11, "", sha, size, "/api/app/apk?channel=stable", "stable")
        return runBlocking { UpdateManager.downloadApk(phone.app, r) }
    }

    // The parsed archive is cached by path for a test, so each package check has a test of its own.
    @Test
    fun verifyPassesSignedUpdate_refusesSizeHashFloorAndMissingRelease() {
        start(POLICY)
        store.sessionToken = TOKEN
        val ok = download("app-11.apk")
        assertTrue(ok is DownloadResult.Ok)
        // The saved file matches the served APK by SHA-256.
        assertEquals(UpdateManager.sha256Hex((ok as DownloadResult.Ok).apk), UpdateManager.sha256Hex(File(folder.root, "app-11.apk")))
        // A size of 5 against the real length fails the size check.
        assertEquals(DownloadResult.Failed("安装包大小不符"), download("app-11.apk", size = 5))
        assertEquals(DownloadResult.Failed("安装包校验失败（SHA-256 不一致），请重试"), download("app-11.apk", sha = "ab"))
        store.forceBlockedMinCode = 12
        // The download itself succeeds, but floor 12 is above the release's code 11.
        assertEquals(DownloadResult.Failed("该版本已不满足当前最低要求（需要 ≥ 12），请重新检查更新"), download("app-11.apk"))
        // A file the server does not have yields the not-published failure.
        assertEquals(DownloadResult.Failed("安装包尚未发布"), download("missing.apk"))
    }

    @Test
    fun verifyRefusesOtherPackage() {
        start(POLICY, apk = false)
        buildApk(File(folder.root, "other.apk"), manifest(11, "com.other.app"))
        // Same code 11 but a different package name.
        assertEquals(DownloadResult.Failed("包名不符"), download("other.apk"))
    }

    @Test
    fun verifyRefusesOlderVersion() {
        start(POLICY, apk = false)
        // versionCode 10 equals the build under test, so the APK is not an update.
        buildApk(File(folder.root, "old.apk"), manifest(10))
        assertEquals(DownloadResult.Failed("不是更新版本"), download("old.apk"))
    }

    @Test
    fun verifyRefusesForeignSigner() {
        start(POLICY)
        File(folder.root, "app-11.apk").copyTo(File(folder.root, "foreign.apk"))
        val key = File(folder.root, "foreign.p12").path
        // The good APK is signed again with a freshly generated key, so the signer is what
        // differs.
        exec("keytool", "-genkeypair", "-keystore", key, "-storepass", "pass123", "-alias", "x", "-keyalg", "RSA", "-dname", "CN=Other")
        exec("jarsigner", "-keystore", key, "-storepass", "pass123", File(folder.root, "foreign.apk").path, "x")
        assertEquals(DownloadResult.Failed("签名不一致"), download("foreign.apk"))
    }

    private fun exec(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Draining the merged output keeps the child from blocking on a full pipe before waitFor
        // returns.
        p.inputStream.readBytes()
        check(p.waitFor() == 0)
    }

    @Test
    fun policyRules() {
        // These releases differ only by code and channel.
        fun r(code: Int, channel: String = "stable") = Release("v$code", code, "", "", 0, "", channel)
        val tie = VersionPolicy(1, r(11), r(11, "beta"))
        // With equal codes, the stable release is chosen over beta.
        assertEquals("stable", tie.best!!.channel)
        // satisfying picks a release that reaches the floor: beta 12 meets floor 12, while stable
        // 11 does not.
        assertEquals(r(12, "beta"), VersionPolicy(12, r(11), r(12, "beta")).satisfying)
        // Floor 13 is met by neither release.
        assertNull(VersionPolicy(13, r(11), r(12, "beta")).satisfying)
        // Floor 11 is above build 10, which blocks even when no release exists.
        assertTrue(VersionPolicy(11, null, null).myBlocked)
        // Floor 10 equals the build code, so the build is not blocked.
        assertFalse(VersionPolicy(10, r(10), null).myBlocked)
        // A release of code 10, the build's own code, is not newer.
        assertFalse(VersionPolicy(1, r(10), null).newerAvailable)
        assertFalse(VersionPolicy(1, null, null).newerAvailable)
    }

    @Test
    fun versionGateOrdersResponsesDropsOldSessionsAndAnnouncesNewTargetsOnly() {
        val gate = VersionGate()
        val first = gate.begin()
        val second = gate.begin()
        // Applying the later ticket first voids the earlier one.
        assertTrue(gate.applyIfFresh(second))
        assertFalse(gate.applyIfFresh(first))
        assertTrue(gate.isFresh(second))
        // A ticket applies at most once, though it still counts as fresh.
        assertFalse(gate.applyIfFresh(second))
        val stale = gate.begin()
        // Bumping the epoch voids tickets begun before it; only tickets begun afterwards can
        // apply.
        gate.bumpSessionEpoch()
        assertFalse(gate.isFresh(stale))
        assertFalse(gate.applyIfFresh(stale))
        assertTrue(gate.applyIfFresh(gate.begin()))

        // The same target and floor pair announces only once; a new floor or a new code announces
        // again.
        assertTrue(gate.shouldAnnounce(11, 1))
        assertFalse(gate.shouldAnnounce(11, 1))
        assertTrue(gate.shouldAnnounce(11, 12))
        assertTrue(gate.shouldAnnounce(12, 12))
    }

    @Test
    fun downloadErrorTextsAndProgressTexts() {
        // Timeouts get their own text even though SocketTimeoutException is an IOException.
        // Unknown host, refused connection and TLS errors share one text, other IOExceptions count
        // as an interrupted download, and anything else gets the generic text.
        assertEquals("网络超时，下载未完成，请检查网络后重试", UpdateManager.describeDownloadError(SocketTimeoutException()))
        listOf(UnknownHostException(), ConnectException(), SSLException("x")).forEach {
            assertEquals("无法连接服务器，请检查网络后重试", UpdateManager.describeDownloadError(it))
        }
        assertEquals("网络中断，下载未完成，请重试", UpdateManager.describeDownloadError(java.io.IOException()))
        assertEquals("下载失败，请重试", UpdateManager.describeDownloadError(IllegalStateException()))

        // percent gives null for an unknown total of 0 and clamps to 0..100: 512 of 1024 gives 50,
        // 150 of 100 gives 100, and -5 gives 0.
        assertNull(UpdateProgressText.percent(5, 0))
        assertEquals(50, UpdateProgressText.percent(512, 1024))
        assertEquals(100, UpdateProgressText.percent(150, 100))
        assertEquals(0, UpdateProgressText.percent(-5, 100))
        assertEquals("", UpdateProgressText.percentLine(1, -1))
        // With no total, only the downloaded bytes show. 1536 B rounds from 1.5 to 2 KB, and
        // 5242880 B shows as 5.0 MB.
        assertEquals("已下载 512 B", UpdateProgressText.bytesLine(512, 0))
        assertEquals("2 KB / 5.0 MB", UpdateProgressText.bytesLine(1536, 5_242_880))
        // Negative sizes format as 0 B.
        assertEquals("0 B", UpdateProgressText.formatBytes(-1))
        val r = Release("1.0.1", 11, "", "", 0, "", "stable")
        assertEquals("正在下载 1.0.1…", UpdateProgressText.statusLine(UpdateProgress.Downloading(r, 0, 0)))
        assertEquals("正在校验安装包…", UpdateProgressText.statusLine(UpdateProgress.Verifying(r)))
        assertEquals("校验通过，正在打开安装…", UpdateProgressText.statusLine(UpdateProgress.Ready(r, File("a"))))
        assertEquals("更新失败：坏了", UpdateProgressText.statusLine(UpdateProgress.Failed(r, "坏了")))
        // Idle has no status text.
        assertEquals("", UpdateProgressText.statusLine(UpdateProgress.Idle))
    }
}
