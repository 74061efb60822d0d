/*
 * Runs UpdateManager.downloadApk for a release with byte progress ignored, then clears
 * UpdateManager.flightCall after that call returns.
 */
package com.zentania.app.update

import android.content.Context

private class ApkDownloadCoroutine(
    private val context: Context,
    private val release: UpdateManager.Release,
    private val owner: Any,
) {
    suspend fun run() {
        UpdateManager.downloadApk(context, release, onProgress = LongPairIgnorer, owner = owner)
        // 下载结束后清空在途调用。
        UpdateManager.flightCall = null
    }
}
