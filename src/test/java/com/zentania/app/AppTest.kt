package com.zentania.app

import androidx.core.content.FileProvider
import com.zentania.app.bridge.ShellRuntime
import com.zentania.app.data.SecureStore
import com.zentania.app.update.UpdateManager
import com.zentania.app.update.VersionGate
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Phone
import stubs.device.SignedApkVerifier
import stubs.server.StubServer

/** Runs the app against the stub server and the device stand-in, as the start does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedApkVerifier::class, SignedApkVerifier.RealSigningInfo::class])
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()

    lateinit var server: StubServer
    lateinit var phone: Phone
    val store: SecureStore get() = SecureStore.get(phone.app)

    /** Starts the stub server on [policy] (with the signed update APK) and the device. */
    fun start(policy: String = POLICY, apk: Boolean = true): Phone {
        val root = folder.root
        File(root, "index.html").writeText("<html><body>page</body></html>")
        File(root, "tokens.txt").writeText("$TOKEN\nother-token\n")
        File(root, "policy.json").writeText(policy)
        if (apk) buildApk(File(root, "app-11.apk"))
        server = StubServer(root.toPath(), 0, 0, Phone.stubFile("server/ntfy-tls.p12").toPath())
        phone = Phone(server.baseUrl())
        // Push onboarding has nothing to ask unless a test takes these back.
        phone.set("battery-exempt", "on")
        phone.set("install-permission", "off")
        shadowOf(phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return phone
    }

    /** Builds and signs an APK from [manifest] (the example update when null). */
    fun buildApk(out: File, manifest: File? = null) {
        val args = listOfNotNull(Phone.stubFile("build-update-apk").path, out.path, manifest?.path)
        val p = ProcessBuilder(args).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
    }

    /** Signs in from the page and lets the version check and push start settle. */
    fun signIn(token: String = TOKEN, owner: Boolean = false) {
        phone.page("""{"type":"auth","token":"$token","is_owner":$owner}""")
        phone.waitFor { store.ntfyTopic != null }
    }

    /** The visible texts of the showing dialog: title, message, buttons. */
    fun dialogTexts() = phone.dialog?.let { phone.texts(it.window!!.decorView) }.orEmpty()

    /** How many requests the server had for [path] (with any query). */
    fun requests(path: String) = server.requests.count { it == path || it.startsWith("$path?") }

    @After
    fun stopAll() {
        if (::phone.isInitialized) phone.close()
        if (::server.isInitialized) server.stop()
        ShellRuntime.reset()
        // The app's process-wide update state outlives a test; start the next one afresh.
        UpdateManager.cancelAllDownloads()
        UpdateManager::class.java.getDeclaredField("lastPolicy").apply { isAccessible = true }.set(null, null)
        val gate = UpdateManager::class.java.getDeclaredField("gate").apply { isAccessible = true }.get(null)
        VersionGate::class.java.getDeclaredField("lastAnnounced").apply { isAccessible = true }.set(gate, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        com.zentania.app.Config.debugServerOverride = null
    }

    companion object {
        const val TOKEN = "test-token"
        const val POLICY = """{"minimum_build": 1, "stable": {"version": "1.0.1", "code": 11, "notes": "修复", "apk": "app-11.apk"}}"""
    }
}
