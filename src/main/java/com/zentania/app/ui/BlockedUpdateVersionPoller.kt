/*
 * Loops until its coroutine is cancelled; the first check happens only after the first 30-second
 * wait.
 */
package com.zentania.app.ui

import com.zentania.app.update.UpdateManager
import kotlinx.coroutines.delay

/** 阻断页每 30 秒查询一次新版本。 */
private class BlockedUpdateVersionPoller(private val activity: BlockedUpdateActivity) {
    suspend fun run() {
        while (true) {
            delay(30_000L)
            UpdateManager.checkVersionAsync(activity)
        }
    }
}
