/*
 * run suspends while collecting, handing each progress value to a ProgressRenderer; cancelling its
 * coroutine stops it.
 */
package com.zentania.app.ui

import com.zentania.app.update.UpdateManager

/** 订阅全局 `UpdateManager.progress`，把下载/校验/安装的每一步回流到主流程界面同步显示。 */
private class MainProgressCollector(private val activity: MainActivity) {
    suspend fun run() {
        UpdateManager.progress.collect(ProgressRenderer(activity))
    }
}
