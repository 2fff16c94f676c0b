package com.bellavia.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

/**
 * Следит за состоянием устройства:
 *  • выход из Doze;
 *  • интерактивность экрана;
 *  • долгое пробуждение после сна.
 */
class DeviceStateWatcher(
  private val context: Context,
  private val onScreen: (interactive: Boolean) -> Unit,
  private val onLongWake: () -> Unit
) {
  private var registered = false

  /** Момент гашения экрана (elapsedRealtime) — для отсчёта длительности сна. */
  @Volatile
  private var screenOffAt: Long = 0

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context?, intent: Intent?) {
      when (intent?.action) {
        Intent.ACTION_SCREEN_OFF -> {
          screenOffAt = SystemClock.elapsedRealtime()
          onScreen(false)
        }

        Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
          // Read the sleep length before clearing screenOffAt. When SCREEN_ON and USER_PRESENT
          // both arrive, the second one sees 0 and gets sleptMs 0, so onLongWake fires at most
          // once per sleep.
          val sleptMs = sleptMs()
          screenOffAt = 0
          onScreen(true)
          // Экран был погашен достаточно долго — сообщаем о долгом пробуждении.
          if (sleptMs >= WAKE_AFTER_MS) {
            onLongWake()
          }
        }

        PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
          val pm = context.getSystemService(PowerManager::class.java)
          // Reports only leaving idle mode. If PowerManager is unavailable, the event is ignored.
          if (pm != null && !pm.isDeviceIdleMode) {
            onLongWake() // вышли из Doze
          }
        }
      }
    }
  }

  fun screenOn(): Boolean {
    val pm = context.getSystemService(PowerManager::class.java) ?: return true
    // A missing PowerManager or a throwing call counts as interactive.
    return runCatching { pm.isInteractive }.getOrDefault(true)
  }

  /** Сколько длится текущий сон экрана, если он погашен; иначе 0. */
  fun sleptMs(): Long {
    val offAt = screenOffAt
    // 0 means the screen is not off. Example: off at 1_000_000 ms, asked at 1_100_000 ms gives
    // 100_000 ms, which reaches WAKE_AFTER_MS.
    return if (offAt != 0L) SystemClock.elapsedRealtime() - offAt else 0L
  }

  fun start() {
    if (registered) return
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_USER_PRESENT)
      addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
    }
    runCatching {
      // Экранные broadcast'ы шлёт сама система → RECEIVER_NOT_EXPORTED.
      ContextCompat.registerReceiver(
        context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
      )
    }.onSuccess {
      registered = true
    }
    // Sent even if registration failed.
    onScreen(screenOn()) // сразу сообщить текущее состояние экрана
  }

  fun stop() {
    if (!registered) return
    runCatching { context.unregisterReceiver(receiver) }
    registered = false
  }

  private companion object {
    /** Сон дольше этого считаем "долгим пробуждением". */
    const val WAKE_AFTER_MS: Long = 90_000
  }
}
