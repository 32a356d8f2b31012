package com.garsario.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.garsario.R

/** Notification channels and builders shared by the workers and the background tasks. */
object Notifications {

    /** Creates the channels for ongoing work ("processing") and finished work ("completion"); repeat calls are no-ops. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel("processing", context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel("completion", context.getString(R.string.notif_done_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }
}
