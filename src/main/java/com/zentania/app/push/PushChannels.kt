/*
 * Creates the two channels the push code posts to: a high-importance one for arriving items and a
 * minimum-importance, badge-less one for the persistent service notification.
 */
package com.zentania.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.zentania.app.R

object PushChannels {
    const val ITEMS = "dada_items" // 候选到达：高重要性
    const val SERVICE = "dada_service" // 常驻服务：静默最低重要性

    /**
     * Calling this again with the same IDs only updates names and descriptions; importance already
     * set on the device is kept.
     */
    fun ensure(context: Context) {
        val m = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        m.createNotificationChannel(
            NotificationChannel(
                ITEMS,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = context.getString(R.string.push_channel_desc) }
        )
        m.createNotificationChannel(
            NotificationChannel(
                SERVICE,
                "推送服务",
                NotificationManager.IMPORTANCE_MIN
            ).apply { setShowBadge(false) }
        )
    }
}
