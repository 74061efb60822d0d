/*
 * Drives the push path end to end against the stub server. It covers notification channels at
 * process start, the ntfy subscription on sign-in, streaming into item notifications, reconnect
 * back-off, token revocation, restart after boot or package replace, and the onboarding dialogs.
 * start() sets the device so onboarding asks nothing unless a test changes battery-exempt,
 * install-permission or the notification grant. Tests either sign in through the page, which makes
 * the app subscribe, or preset a stored subscription with subscribed() and start NtfyPushService
 * directly.
 */
package com.zentania.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.zentania.app.push.NtfyPushService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Jobs 1 and 13 to 15: channels, the ntfy push service, restart after boot, push onboarding. */
class PushTest : AppTest() {
    /**
     * Counts only notifications on the item channel and ignores any others the app posts.
     */
    private val items get() = phone.notifications.filter { it.channelId == "dada_items" }
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    /**
     * The topic the stub server derives for TOKEN, which the app must store after subscribing.
     */
    private val topic get() = StubServer.topicFor(TOKEN)

    @Test
    fun processStartCreatesChannels() {
        start()
        val nm = phone.app.getSystemService(NotificationManager::class.java)
        val items = nm.getNotificationChannel("dada_items")
        // Items use high importance; the service channel uses minimum importance, so its ongoing
        // notification stays quiet.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, items.importance)
        assertEquals(phone.app.getString(R.string.push_channel_name), items.name)
        assertEquals(phone.app.getString(R.string.push_channel_desc), items.description)
        val service = nm.getNotificationChannel("dada_service")
        assertEquals(NotificationManager.IMPORTANCE_MIN, service.importance)
        assertEquals("推送服务", service.name)
    }

    @Test
    fun signInSubscribesStreamsAndNotifies_logoutStops() {
        start().launch()
        signIn()
        // Exactly one subscription request is expected per sign-in.
        assertEquals(1, requests("POST /api/app/ntfy/subscription"))
        assertEquals(server.ntfyUrl(), store.ntfyServer)
        assertEquals(topic, store.ntfyTopic)
        // The service runs in the foreground, and its foreground notification carries the push
        // title string.
        val fg = shadowOf(phone.service!!.get()).lastForegroundNotification
        assertEquals(phone.app.getString(R.string.push_fg_title), fg.extras.getString(Notification.EXTRA_TITLE))
        // The stream starts after the subscription's pause.
        assertTrue(phone.waitFor(25.0) { requests("GET ntfy /$topic/json") == 1 })
        // The first message carries a click URL in the app's `?item=` deep-link form; the second
        // carries none.
        server.publish(topic, "一件新商品", "新商品", "${server.baseUrl()}/?item=42", null)
        server.publish(topic, "又一件", "第二件", null, null)
        assertTrue(phone.waitFor { items.size == 2 })
        assertEquals(setOf("新商品", "第二件"), items.map(::title).toSet())
        val first = items.single { title(it) == "新商品" }
        assertEquals("一件新商品", first.extras.getCharSequence(Notification.EXTRA_TEXT))
        val open = shadowOf(first.contentIntent).savedIntent
        // Tapping the notification opens MainActivity with the click URL as its data.
        assertEquals("${server.baseUrl()}/?item=42", open.dataString)
        assertEquals("com.zentania.app.ui.MainActivity", open.component!!.className)
        // After two messages, the cursor holds the second message's id, which later connections
        // resume from.
        assertEquals("m2", store.ntfyLastId)

        phone.page("""{"type":"logout"}""")
        // Logout stops the service.
        assertNull(phone.service)
    }

    /**
     * Presets a session and a stored subscription, so a test can start NtfyPushService without
     * signing in through the page.
     */
    private fun subscribed(token: String = TOKEN) {
        store.sessionToken = token
        store.ntfyServer = server.ntfyUrl()
        store.ntfyTopic = topic
    }

    @Test
    fun streamResumesAfterCursor_dropsRepeatedId_fetchesOnlyHttpsImagesOfNtfyHost() {
        start()
        // A file just over 8 MiB; the test expects it to be fetched once yet never attached.
        File(folder.root, "big.png").writeBytes(ByteArray(8 * 1024 * 1024 + 1))
        stubs.device.Phone.stubFile("example/item.png").copyTo(File(folder.root, "item.png"))
        subscribed()
        // With a stored cursor, the first stream request asks only for messages after m1.
        store.ntfyLastId = "m1"
        NtfyPushService.start(phone.app)
        phone.settle()
        assertTrue(phone.waitFor { requests("GET ntfy /$topic/json?since=m1") == 1 })
        val ntfy = server.ntfyUrl()
        // The test expects this first publish to be dropped as a repeat of the stored cursor id.
        server.publish(topic, "again", "repeat of m1", null, null)
        // Of these four image URLs, only the https one on the ntfy host ends up attached. The
        // other host, plain http and the oversized file all post without a picture.
        server.publish(topic, "pic", "ntfy image", null, "$ntfy/file/item.png")
        server.publish(topic, "pic", "other host", null, "https://elsewhere.example/item.png")
        server.publish(topic, "pic", "plain http", null, ntfy.replace("https:", "http:") + "/file/item.png")
        server.publish(topic, "pic", "too big", null, "$ntfy/file/big.png")
        // Five publishes minus the dropped repeat gives four notifications; each image case still
        // posts, with or without a picture.
        assertTrue(phone.waitFor { items.size == 4 })
        assertFalse(items.any { title(it) == "repeat of m1" })
        val pictures = items.filter { it.extras.containsKey(Notification.EXTRA_PICTURE) }.map(::title)
        assertEquals(listOf("ntfy image"), pictures)
        // The other-host and plain-http images are never requested; the oversized file is
        // requested once and refused after that.
        assertEquals(1, requests("GET ntfy /file/item.png"))
        assertEquals(1, requests("GET ntfy /file/big.png"))
    }

    @Test
    fun failedStreamReconnectsWithGrowingBackOff() {
        start()
        val attempts = CopyOnWriteArrayList<Long>()
        // A local socket answers every connection with 500 and records when each connection
        // arrived.
        val ntfy = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // runCatching keeps the loop alive when accept throws after close; the loop then ends
            // on isClosed.
            while (!ntfy.isClosed) runCatching {
                ntfy.accept().use { s ->
                    attempts += System.nanoTime()
                    s.getInputStream().read(ByteArray(4096))
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        subscribed()
        // Points the stored server at the plain-http socket in place of the stub server's URL.
        store.ntfyServer = "http://127.0.0.1:${ntfy.localPort}"
        NtfyPushService.start(phone.app)
        phone.settle()
        // Three attempts need about 2 + 4 = 6 s of back-off, well inside the 12 s wait.
        assertTrue(phone.waitFor(12.0) { attempts.size >= 3 })
        // Gaps are in seconds and each check allows one second either way. With attempts at 0 s, 2
        // s and 6 s, the gaps are 2 then 4, so the delay must double.
        val gaps = attempts.zipWithNext { a, b -> (b - a) / 1e9 }
        assertEquals(2.0, gaps[0], 1.0)
        assertEquals(4.0, gaps[1], 1.0)
        ntfy.close()
    }

    @Test
    fun revokedTokenClearsSessionAndStops_blockedVersionDoesNotStream() {
        start()
        // This token is not listed in tokens.txt, so the stub server refuses the subscription.
        store.sessionToken = "removed-token"
        NtfyPushService.start(phone.app)
        phone.settle()
        // A refused token stops the service and clears the session after exactly one subscription
        // attempt.
        assertTrue(phone.waitFor { phone.service == null })
        assertNull(store.sessionToken)
        assertEquals(1, requests("POST /api/app/ntfy/subscription"))

        subscribed()
        // A floor of 12 is above the build code under test (10), which blocks streaming but leaves
        // the service running.
        store.forceBlockedMinCode = 12
        NtfyPushService.start(phone.app)
        phone.wait(1.0)
        assertNotNull(phone.service)
        // No stream request reaches the server while the app is blocked.
        assertEquals(0, requests("GET ntfy /$topic/json"))
    }

    @Test
    fun bootRestartsPushOnlyWhenSignedInAndAllowed() {
        start()
        // With no session, the boot broadcast starts nothing.
        phone.boot()
        assertNull(phone.service)
        store.sessionToken = TOKEN
        // Signed in but without the notification permission, the package-replaced broadcast still
        // starts nothing.
        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertNull(phone.service)
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        val running = phone.service
        assertNotNull(running)
        // A reboot ends the running service; the broadcast starts it anew.
        phone.boot()
        assertNotNull(phone.service)
        // After the reboot, phone.service must be a new instance, not the one running before.
        assertNotSame(running, phone.service)
    }

    @Test
    fun onboardingAsksNotificationsThenBatteryThenOemGuide_onceOnly() {
        start()
        // Denied notifications, no battery exemption and this manufacturer make every onboarding
        // step apply. The order is then visible: the notification request, the battery exemption,
        // then the manufacturer guide.
        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.set("battery-exempt", "off")
        phone.set("manufacturer", "Xiaomi")
        phone.launch()
        assertTrue(dialogTexts().contains("开启后台推送"))
        phone.tap("继续")
        phone.answerPermission(true)
        assertTrue(dialogTexts().contains("保持推送在线"))
        phone.tap("去设置")
        // The battery step leaves the app for the system request screen. The test grants the
        // exemption and resumes so the next step appears.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, phone.outside.last().action)
        phone.set("battery-exempt", "on")
        phone.resume()
        // The guide text depends on the manufacturer set above; the check looks for that
        // manufacturer's lines.
        assertTrue(dialogTexts().any { it.contains("小米：开启自启动 + 省电策略改为无限制") && it.contains("路径：安全中心/手机管家") })
        phone.tap("已完成")
        // Finishing the guide marks onboarding done, so the restart that follows shows no dialog.
        assertTrue(store.pushOnboarded)
        phone.restart()
        assertNull(phone.dialog)

        // The page asks again: the funnel starts over at the first open step.
        phone.page("""{"type":"push_permissions"}""")
        assertTrue(dialogTexts().contains("保持推送在线"))
    }

    @Test
    fun deniedNotificationsExplainOnceWithSettings() {
        start()
        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.launch()
        phone.tap("继续")
        phone.answerPermission(false)
        // A denial at the system prompt leads to an explanation dialog that offers the app's
        // notification settings.
        assertTrue(dialogTexts().contains("通知未开启"))
        phone.tap("去设置")
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", phone.outside.last().action)
        // The settings intent names this package, so the system opens this app's notification
        // page.
        assertEquals(phone.app.packageName, phone.outside.last().getStringExtra("android.provider.extra.APP_PACKAGE"))
        phone.resume()
        phone.restart()
        phone.tap("继续")
        phone.answerPermission(false)
        // The explanation appears only once: a second denial skips it, and onboarding is then
        // marked done.
        assertFalse(dialogTexts().contains("通知未开启"))
        assertTrue(store.pushOnboarded)

        // The page asks again in the same screen: the system asks anew, and a grant moves on.
        phone.set("battery-exempt", "off")
        // A page request reopens the funnel even after onboarding is done.
        phone.page("""{"type":"push_permissions"}""")
        phone.tap("继续")
        // A grant this time moves on to the battery step, because battery-exempt was set off just
        // before.
        phone.answerPermission(true)
        assertTrue(dialogTexts().contains("保持推送在线"))
    }
}
