package com.bellavia.app.battery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Исключение приложения из оптимизации батареи, чтобы Doze не усыплял туннель.
 */
object BatteryGuard {

    private const val TAG = "BerlogaBattery"

    /** Исключён ли наш пакет из оптимизации батареи; false, если узнать не удалось. */
    fun isIgnoring(context: Context): Boolean = try {
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    } catch (_: Throwable) {
        false
    }

    /**
     * Системный запрос исключения для нашего пакета. Если он не запускается,
     * открывается общий список оптимизации батареи.
     */
    fun request(context: Context) {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        if (launch(context, direct)) return
        if (!launch(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            Log.w(TAG, "no battery optimisation screen")
        }
    }

    /** Opens a settings screen; false when it can't start. Also used by [OemAutoStart]. */
    internal fun launch(context: Context, intent: Intent): Boolean = try {
        // Outside an Activity there is no task to start the screen in.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (t: Throwable) {
        Log.w(TAG, "${intent.component ?: intent.action}: ${t.message}")
        false
    }
}
