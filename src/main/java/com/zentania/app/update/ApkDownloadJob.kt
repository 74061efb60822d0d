/*
 * Downloads and verifies a release APK for an owner, turns the result into a terminal
 * UpdateProgress, publishes it under that owner, and returns the raw result to the caller.
 */
package com.zentania.app.update

import android.content.Context

private class ApkDownloadJob(
    private val owner: Any,
    private val context: Context,
    private val release: UpdateManager.Release,
    private val onDownloadBytes: (Long, Long) -> Unit,
    private val onProgress: (UpdateManager.UpdateProgress) -> Unit,
) {
    suspend fun run(): UpdateManager.DownloadResult {
        // 记录当前拥有者。
        UpdateManager.progressOwner = owner
        // Byte counts go to onDownloadBytes; the Call callback passed here does nothing.
        val result = UpdateManager.downloadAndVerify(context, release, onDownloadBytes, ProgressNoopCallback, owner)
        // 终态（Ok/Failed/Cancelled）连同 owner 经 publish 发布。
        val terminal = when (result) {
            is UpdateManager.DownloadResult.Ok -> UpdateManager.UpdateProgress.Ready(release, result.apk)
            is UpdateManager.DownloadResult.Failed -> UpdateManager.UpdateProgress.Failed(release, result.reason)
            UpdateManager.DownloadResult.Cancelled -> UpdateManager.UpdateProgress.Idle
        }
        UpdateManager.publish(owner, terminal)
        return result
    }
}
