/*
 * Builds and posts the ongoing notification that keeps the VPN service in the foreground.
 * startForeground makes sure the channel exists, builds the notification and promotes the service,
 * using the typed call on API 34+. update reposts under the same NOTIFICATION_ID, so the shown
 * notification is replaced rather than duplicated. Each notification carries a "Отключить" action
 * that sends ACTION_STOP back to the service, and, when a launch intent exists, a tap action that
 * opens the app.
 */
package com.bellavia.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** Управление foreground-сервисом и его уведомлением (канал, статус, действие "Отключить"). */
class ForegroundController(private val service: BerlogaVpnService) {
  fun ensureChannel() {
    val manager = service.getSystemService(NotificationManager::class.java)
    // The channel is created only when it is missing, so this can run before every
    // startForeground.
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      val channel = NotificationChannel(CHANNEL_ID, "Берлога — туннель", NotificationManager.IMPORTANCE_LOW)
      channel.description = "Статус защиты устройства"
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }
  }

  fun startForeground(text: String) {
    ensureChannel()
    val notification = build(text)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // API 34+ требует явно указать тип foreground-сервиса.
      ServiceCompat.startForeground(
        service,
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      )
    } else {
      service.startForeground(NOTIFICATION_ID, notification)
    }
  }

  fun update(text: String) {
    service.getSystemService(NotificationManager::class.java)
      .notify(NOTIFICATION_ID, build(text))
  }

  private fun build(text: String): Notification {
    // Request code 1 with FLAG_UPDATE_CURRENT makes every rebuild reuse one stop PendingIntent,
    // and code 2 below keeps the open-app intent separate from it.
    val stopIntent = PendingIntent.getService(
      service,
      1,
      Intent(service, BerlogaVpnService::class.java).setAction(BerlogaVpnService.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    return NotificationCompat.Builder(service, CHANNEL_ID)
      .setContentTitle("Берлога")
      .setContentText(text)
      .setSmallIcon(service.applicationInfo.icon)
      .setOngoing(true)
      .setShowWhen(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setContentIntent(openAppIntent())
      .addAction(0, "Отключить", stopIntent)
      .build()
  }

  /** Тап по уведомлению открывает приложение. */
  private fun openAppIntent(): PendingIntent? {
    // With no launcher activity this returns null, so no tap action is set.
    val launch = service.packageManager.getLaunchIntentForPackage(service.packageName) ?: return null
    return PendingIntent.getActivity(
      service,
      2,
      launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  companion object {
    const val NOTIFICATION_ID = 1001
    const val CHANNEL_ID = "berloga_tunnel"
  }
}
