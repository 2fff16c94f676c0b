package com.bellavia.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

/**
 * Разрешение «установка из неизвестных источников» для нашего пакета.
 */
object InstallUnknownSources {

    private const val TAG = "BerlogaUnknownSrc"

    /** Может ли приложение запрашивать установку пакетов; false при любой ошибке. */
    fun canRequest(context: Context): Boolean = try {
        context.packageManager.canRequestPackageInstalls()
    } catch (_: Throwable) {
        false
    }

    /** Открывает системный экран разрешения именно для нашего пакета. */
    fun openSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
        // Outside an Activity there is no task to start the screen in.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "openSettings: ${t.message}")
        }
    }
}
