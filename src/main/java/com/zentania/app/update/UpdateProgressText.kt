/*
 * Builds update-screen text: percent and byte lines from downloaded/total counts, and a status
 * line from an UpdateProgress; negative byte counts count as zero.
 */
package com.zentania.app.update

import java.util.Locale

object UpdateProgressText {
    /** 下载百分比;total 非正数时返回 null。 */
    fun percent(downloaded: Long, total: Long): Int? {
        // An unknown or zero total returns null, which percentLine turns into an empty string.
        if (total <= 0) return null
        val d = if (downloaded < 0) 0L else downloaded
        // Integer division floors, so 512 of 1024 bytes gives 50; a downloaded count above total
        // is capped at 100.
        return ((d * 100) / total).toInt().coerceAtMost(100)
    }

    /** 百分比文案：total 未知时为空串（由 [bytesLine] 承载大小）。 */
    fun percentLine(downloaded: Long, total: Long): String =
        percent(downloaded, total)?.let { "$it%" } ?: ""

    /** 进度文案，自选单位，杜绝舍入到 "0 MB"：total 未知 →「已下载 xx KB」，否则「xx / yy MB」。 */
    fun bytesLine(downloaded: Long, total: Long): String =
        if (total > 0) "${formatBytes(downloaded)} / ${formatBytes(total)}" else "已下载 ${formatBytes(downloaded)}"

    /** 单文件字节数格式化：<1KB 显示 B、<1MB 显示 KB、否则 MB；US Locale 避免小数点逗号。 */
    fun formatBytes(bytes: Long): String {
        val b = if (bytes < 0) 0L else bytes
        return when {
            b < 1024L -> "$b B"
            // KB is rounded to whole units, so 1536 bytes prints "2 KB" and 1048575 bytes prints
            // "1024 KB".
            b < 1024L * 1024L -> String.format(Locale.US, "%.0f KB", b / 1024.0)
            else -> String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0))
        }
    }

    /** 单行状态文案（不含百分比）。 */
    fun statusLine(p: UpdateManager.UpdateProgress): String = when (p) {
        is UpdateManager.UpdateProgress.Downloading -> "正在下载 ${p.release.version}…"
        is UpdateManager.UpdateProgress.Verifying -> "正在校验安装包…"
        is UpdateManager.UpdateProgress.Ready -> "校验通过，正在打开安装…"
        is UpdateManager.UpdateProgress.Failed -> "更新失败：${p.reason}"
        UpdateManager.UpdateProgress.Idle -> ""
    }
}
