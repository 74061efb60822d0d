package com.zentania.app

import androidx.webkit.ScriptHandler
import com.zentania.app.bridge.ShellRuntime
import com.zentania.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun launchLoadsServerRoot() {
        val loads = mutableListOf<String>()
        ShellRuntime.featureSupported = { true }
        ShellRuntime.injectDocStart = { _, _, _ -> ScriptHandler { } }
        ShellRuntime.addMsgListener = { _, _, _, _ -> }
        ShellRuntime.loadUrl = { _, u -> loads += u }
        Config.debugServerOverride = "http://127.0.0.1:9"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("http://127.0.0.1:9/"), loads)
    }
}
