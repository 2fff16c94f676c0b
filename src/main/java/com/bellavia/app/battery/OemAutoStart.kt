/*
 * Sends the user to a device maker's autostart or background-launch screen when one is installed,
 * or else to this app's page in system settings. findOemScreen walks the fixed components list in
 * order and returns an explicit Intent for the first activity that PackageManager resolves. open
 * then starts that Intent through BatteryGuard.launch, which adds FLAG_ACTIVITY_NEW_TASK outside
 * an Activity and returns false instead of throwing. A resolved screen that still fails to start
 * falls through to the app-details screen, so each call attempts at most two launches.
 */
package com.bellavia.app.battery

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Экран автозапуска производителя (MIUI, EMUI, ColorOS, Funtouch, One UI, ZenUI);
 * где его нет — страница приложения в системных настройках.
 */
object OemAutoStart {

    // Checked in order; the first one the device resolves is opened.
    private val components = listOf(
        // Xiaomi
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        // Huawei
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        // Oppo / ColorOS
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        // Vivo
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        // Samsung
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        // Asus
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
    )

    fun open(context: Context) {
        val oem = findOemScreen(context)
        // Resolving is not enough, because the activity may still refuse to start. In that case
        // launch returns false and the app-details fallback runs.
        if (oem != null && BatteryGuard.launch(context, oem)) return
        // The fallback's result is ignored because launch has already logged any failure.
        BatteryGuard.launch(
            context,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }

    /**
     * The resolveActivity(Intent, Int) overload is deprecated on newer API levels in favour of a
     * form that takes a flags object.
     */
    @Suppress("DEPRECATION")
    private fun findOemScreen(context: Context): Intent? {
        val pm = context.packageManager
        for (component in components) {
            val intent = Intent().setComponent(component)
            // Any exception counts as not resolved, so one broken entry does not stop the search.
            val resolved = try { pm.resolveActivity(intent, 0) } catch (_: Throwable) { null }
            // List order sets priority: when two entries resolve, the earlier one wins.
            if (resolved != null) return intent
        }
        // With no match, open goes straight to the app-details screen.
        return null
    }
}
