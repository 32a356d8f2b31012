/*
 * Keeps a foreground notification up while background work runs. start asks the system to start
 * the service in the foreground, and each start command builds an ongoing notification and
 * promotes the service with it. stop ends the service. A failure to start is logged, and a failure
 * to stop is ignored.
 */
package com.garsario.work

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garsario.MainActivity
import com.garsario.R
import com.garsario.core.FileLog

/**
 * خدمة مقدّمة (Foreground Service) تُبقي إشعاراً ظاهراً أثناء تنفيذ مهمة في الخلفية.
 */
class BackgroundExecutionService : Service() {

    companion object {
        /**
         * The id is fixed, so repeated starts replace one notification instead of stacking
         * several.
         */
        private const val NOTIF_ID = 1002

        fun start(context: Context) {
            val intent = Intent(context, BackgroundExecutionService::class.java)
            // A foreground start requires the service to call startForeground soon afterwards, and
            // onStartCommand does this on every start.
            runCatching { ContextCompat.startForegroundService(context, intent) }.onFailure { error ->
                FileLog.w("Background", "تعذّر بدء خدمة المقدمة: ${error.message}")
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, BackgroundExecutionService::class.java)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the notification is built, and that notification names the "processing"
        // channel.
        Notifications.ensureChannel(this)
        val notif = NotificationCompat.Builder(this, "processing")
            .setContentTitle(getString(R.string.app_name))
            .setContentText("جارٍ تنفيذ مهمة في الخلفية…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(MainActivity.openIntent(this))
            .build()
        // From Android 10 the three-argument overload declares the data-sync service type, and
        // older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
        // If the system kills the service, it is not recreated until start is called again.
        return START_NOT_STICKY
    }
}
