/*
 * Keeps a foreground service with a progress notification running while an update downloads.
 * Callers use the companion: start raises the service with startForegroundService, while progress
 * and stop deliver intents by plain startService. onStartCommand routes each intent, treating
 * every action except stop as a progress update. The first update calls startForeground, and later
 * ones replace the notification under the same id; the foreground flag records which of the two
 * applies. Stop removes the notification and ends the service.
 */
package com.bellavia.app.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground-сервис (dataSync), который держит процесс живым, пока Dart качает обновление,
 * и показывает процент загрузки в уведомлении.
 */
class DownloadKeepAlive : Service() {

    /**
     * Set only after startForeground succeeds; show reads it to choose between promoting the
     * service and just updating the notification.
     */
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A missing intent or missing percent extra yields -1, which draws an indeterminate bar.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> finish()
            else -> show(intent?.getIntExtra(EXTRA_PERCENT, -1) ?: -1)
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // call it with a null intent.
        return START_NOT_STICKY
    }

    private fun show(percent: Int) {
        val notification = build(percent)
        if (foreground) {
            // Same id as the foreground notification, so it is replaced in place.
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
            return
        }
        // The channel is created on first use only, before the notification is attached to the
        // service.
        ensureChannel()
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            foreground = true
        } catch (t: Throwable) {
            Log.w(TAG, "startForeground: ${t.message}")
            // If promotion fails, the service stops itself instead of running without its
            // notification.
            stopSelf()
        }
    }

    private fun finish() {
        // Removing the notification together with foreground status leaves no stale progress
        // visible.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID, "Берлога — загрузка обновления", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Ход загрузки новой версии"
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
    }

    private fun build(percent: Int): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Берлога")
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
        // A negative percent means the size is not known yet: indeterminate bar.
        if (percent < 0) {
            builder.setContentText("Загрузка обновления…").setProgress(0, 0, true)
        } else {
            // Values above 100 are capped, so 130 shows as 100% on a full bar.
            val p = percent.coerceAtMost(100)
            builder.setContentText("Загрузка обновления: $p%").setProgress(100, p, false)
        }
        return builder.build()
    }

    companion object {
        const val NOTIFICATION_ID = 1002
        const val CHANNEL_ID = "berloga_update_download"

        private const val ACTION_START = "com.bellavia.app.update.KEEP_ALIVE_START"
        private const val ACTION_PROGRESS = "com.bellavia.app.update.KEEP_ALIVE_PROGRESS"
        private const val ACTION_STOP = "com.bellavia.app.update.KEEP_ALIVE_STOP"
        private const val EXTRA_PERCENT = "percent"
        private const val TAG = "BerlogaKeepAlive"

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * show does on the first command. A failure to start is only logged.
         */
        fun start(context: Context, percent: Int) {
            try {
                ContextCompat.startForegroundService(context, intent(context, ACTION_START).putExtra(EXTRA_PERCENT, percent))
            } catch (t: Throwable) {
                Log.w(TAG, "start: ${t.message}")
            }
        }

        /**
         * A plain startService: allowed while the service runs in the foreground. When it does not
         * run and the app is in the background, the call fails and is only logged.
         */
        fun progress(context: Context, percent: Int) {
            send(context, intent(context, ACTION_PROGRESS).putExtra(EXTRA_PERCENT, percent))
        }

        fun stop(context: Context) {
            send(context, intent(context, ACTION_STOP))
        }

        private fun intent(context: Context, action: String): Intent =
            Intent(context, DownloadKeepAlive::class.java).setAction(action)

        /**
         * Exceptions from startService are logged with the action name and dropped, so callers
         * never see them.
         */
        private fun send(context: Context, intent: Intent) {
            try {
                context.startService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "${intent.action}: ${t.message}")
            }
        }
    }
}
