/*
 * Restarts the push service after boot or an app update, only when a session token is stored and,
 * on API 33+, notification permission is granted; start failures are swallowed.
 */
package com.zentania.app.push

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.zentania.app.data.SecureStore
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Any other broadcast action falls through the when and does nothing.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    val token = SecureStore.get(context).getSessionToken()
                    // A null or empty token means no session, so the service is not started.
                    if (token.isNullOrEmpty()) return
                    // 无通知权限时不拉起服务。
                    if (android.os.Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) return
                    try {
                        NtfyPushService.start(context)
                    } catch (e: Exception) {
                        // 启动失败时忽略。
                    }
            }
        }
    }
}
