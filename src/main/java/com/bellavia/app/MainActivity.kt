package com.bellavia.app

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.bellavia.app.channel.BerlogaVpnHostApi
import com.bellavia.app.monitor.MonitorHostApiImpl
import com.bellavia.app.update.UpdaterHostApiImpl
import com.bellavia.app.vpn.BackgroundJournal

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Date
import java.util.Locale

/**
 * Flutter UI host. Wires the BerlogaVpn, updater and monitor host APIs plus
 * one small diagnostics channel ([CH_HEALTH]) for tunnel-health data the
 * dashboard pulls while visible.
 */
class MainActivity : FlutterActivity() {
    private var hostApi: BerlogaVpnHostApi? = null
    private var updaterApi: UpdaterHostApiImpl? = null
    private var monitorApi: MonitorHostApiImpl? = null
    private var healthChannel: MethodChannel? = null
    private val KEY_NOTIF_ASKED = "notif_perm_asked"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val dartMessenger = flutterEngine.dartExecutor.binaryMessenger
        val api = BerlogaVpnHostApi(applicationContext, dartMessenger)
            .also {
                it.attachActivity(this)
                it.register()
            }
        hostApi = api
        updaterApi = UpdaterHostApiImpl(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
            .also {
                it.attachActivity(this)
                it.register()
            }
        // Monitor API, fed with the tunnel's live protection state.
        monitorApi = MonitorHostApiImpl(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
            liveProtection = { api.liveProtection() },
        ).also { it.register() }

        // Diagnostics: focused getters Dart polls while the dashboard is visible.
        healthChannel = MethodChannel(dartMessenger, CH_HEALTH).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "vpnValidated" -> result.success(vpnValidated())
                    "selfCheck" -> result.success(selfCheck())
                    "backgroundLog" -> result.success(BackgroundJournal.lines(applicationContext))
                    "exitReasons" -> result.success(exitReasons())
                    "deviceAnchor" -> result.success(deviceAnchor())
                    "openSystemSettings" -> result.success(openSystemSettings(call.arguments.toString()))
                    "forgetConfig" -> { com.bellavia.app.store.ConfigCache.clear(applicationContext); com.bellavia.app.store.Prefs.setAlwaysOn(applicationContext, false); result.success(true) }
                    "keepAliveStart" -> { com.bellavia.app.update.DownloadKeepAlive.start(applicationContext, call.arguments as? Int ?: -1); result.success(true) }
                    "keepAliveProgress" -> { com.bellavia.app.update.DownloadKeepAlive.progress(applicationContext, call.arguments as? Int ?: -1); result.success(true) }
                    "keepAliveStop" -> { com.bellavia.app.update.DownloadKeepAlive.stop(applicationContext); result.success(true) }
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Teardown mirrors configureFlutterEngine. Every handler is dropped before super runs.
        hostApi?.unregister()
        hostApi = null
        updaterApi?.unregister()
        updaterApi = null
        monitorApi?.unregister()
        monitorApi = null
        healthChannel?.setMethodCallHandler(null)
        healthChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    public override fun onResume() {
        super.onResume()
        // Attached again on each resume, not only when the engine is configured.
        hostApi?.attachActivity(this)
        updaterApi?.attachActivity(this)
        monitorApi?.setPaused(false)
        askNotificationsOnce()
    }

    public override fun onStop() {
        // The monitor stays paused from onStop until the next onResume.
        monitorApi?.setPaused(true)
        super.onStop()
    }

    /**
     * Asks for notification permission once; the asked flag is kept in the
     * app's preferences so later resumes do not ask again.
     */
    @Suppress("DEPRECATION")
    private fun askNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases have
        // nothing to request.
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences("berloga_ui", MODE_PRIVATE)
        if (prefs.getBoolean(KEY_NOTIF_ASKED, false)) return
        // The flag is written before the request, so a dismissed dialog or a throwing request
        // still counts as asked, and the prompt never reappears.
        prefs.edit().putBoolean(KEY_NOTIF_ASKED, true).apply()
        runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7301) }
    }

    private fun vpnValidated(): Int {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return -1
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // The first VPN network found decides: 1 validated, 0 up but not validated.
                return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 0
            }
        }
        return -1 // no tunnel up
    }

    /**
     * Supervisor dossier: standby bucket, restricted state, data saver,
     * notifications, the VPN network's validation verdict from Android itself,
     * and further device and network signals.
     */
    private fun selfCheck(): Map<String, Any> {
        val pm = getSystemService(PowerManager::class.java)
        val am = getSystemService(android.app.ActivityManager::class.java)
        val cm = getSystemService(ConnectivityManager::class.java)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
        return mapOf(
            "sdk" to Build.VERSION.SDK_INT,
            "manufacturer" to manufacturer,
            "ignoringBattery" to (runCatching { pm?.isIgnoringBatteryOptimizations(packageName) }.getOrNull() ?: false),
            "powerSaveMode" to (runCatching { pm?.isPowerSaveMode }.getOrNull() ?: false),
            "backgroundRestricted" to (runCatching { am?.isBackgroundRestricted() }.getOrNull() ?: false),
            "standbyBucket" to standbyBucket(),
            "dataSaver" to (runCatching { cm?.restrictBackgroundStatus } .getOrNull() ?: 0),
            "notifications" to (runCatching { getSystemService(android.app.NotificationManager::class.java)?.areNotificationsEnabled() } .getOrNull() ?: true),
            "vpnValidated" to vpnValidated(),
            "killedByTheSystem" to tunnelKills().size,
            "killReason" to killReason(),
            // Which stack is actually running.
            "effectiveStack" to com.bellavia.app.core.ActiveStack.read(this),
            // A foreign always-on VPN fights ours.
            "alwaysOnOther" to alwaysOnVpnOther(),
            // Private DNS mode as the system reports it.
            "privateDns" to (runCatching { Settings.Global.getString(contentResolver, "private_dns_mode") }.getOrNull() ?: ""),
            "network" to networkKind(cm),
            "metered" to isMetered(cm),
            "freeBytes" to freeBytes(),
            "vpnRssKb" to vpnProcStatus("VmRSS"),
            "vpnPeakKb" to vpnProcStatus("VmHWM"),
        )
    }

    /** This app's standby bucket, or -1 when it cannot be read. */
    private fun standbyBucket(): Int {
        val usm = getSystemService(UsageStatsManager::class.java) ?: return -1
        // Any failure, including a release without the call, gives -1.
        return runCatching { usm.appStandbyBucket }.getOrDefault(-1)
    }

    /** Android-reported exit reasons of our :vpn process from the last week. */
    private fun tunnelKills(): List<android.app.ApplicationExitInfo> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val am = getSystemService(android.app.ActivityManager::class.java) ?: return emptyList()
        // Pid 0 asks for every process of the package, capped at the 30 most recent exits.
        // Filtering happens afterwards, so older tunnel kills behind 30 newer exits are never
        // counted.
        val all = runCatching { am.getHistoricalProcessExitReasons(packageName, 0, 30) }
            .getOrNull() ?: return emptyList()
        // 7 * 24 * 3600_000 = 604,800,000 ms, one week. The L suffix keeps the product in Long.
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 3600_000L
        return all.filter {
            // Only processes whose name ends in ":vpn" count, so main-process exits never show as
            // tunnel kills.
            it.processName.endsWith(":vpn") && it.timestamp >= weekAgo &&
                it.reason in setOf(
                    android.app.ApplicationExitInfo.REASON_SIGNALED,
                    android.app.ApplicationExitInfo.REASON_LOW_MEMORY,
                    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                    android.app.ApplicationExitInfo.REASON_USER_STOPPED,
                    android.app.ApplicationExitInfo.REASON_OTHER,
                )
        }
    }

    /**
     * Classifies why the tunnel process died from the Android-reported exit
     * reasons and their descriptions. Returns "" when there are no kills.
     *
     *  - lowmem    : low-memory kills make up at least half of the kills.
     *  - resource  : excessive resource usage.
     *  - stopped   : the app was stopped.
     *  - oem       : anything else.
     */
    private fun killReason(): String {
        val kills = tunnelKills()
        if (kills.isEmpty()) return ""
        // Low-memory kills show up either as REASON_LOW_MEMORY or with a
        // low-memory description under another reason, so read both the
        // reason code and the description.
        val oomKills = kills.count {
            it.reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY ||
                it.description?.contains("LowMem", ignoreCase = true) == true ||
                it.description?.contains("iAware", ignoreCase = true) == true
        }
        // Ties count as low memory: 2 of 4 kills gives "lowmem", 1 of 3 does not.
        if (oomKills * 2 >= kills.size) return "lowmem"
        // Voted by the most frequent reason code.
        val top = kills.groupingBy { it.reason }.eachCount().maxByOrNull { it.value }?.key
        return when (top) {
            android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "resource"
            android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "stopped"
            else -> "oem"
        }
    }

    /**
     * What is in front of the tunnel: the first non-VPN network with internet
     * access, as "wifi", "cellular", "ethernet" or "other"; "none" without one.
     */
    private fun networkKind(cm: ConnectivityManager?): String {
        if (cm == null) return "none"
        // Same selection rule as isMetered, so "network" and "metered" describe the same network.
        val net = runCatching { cm.allNetworks }.getOrNull()?.firstNotNullOfOrNull { net ->
            val caps = cm.getNetworkCapabilities(net)
            if (caps == null ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                null
            } else caps
        } ?: return "none"
        return when {
            net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            net.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            net.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * Opens the requested system settings page for this app, falling back to
     * the generic app-details page. Returns false for an unknown kind or when
     * nothing could be opened.
     */
    private fun openSystemSettings(kind: String): Boolean {
        val pkg = packageName
        val uri = Uri.parse("package:$pkg")
        val intent = when (kind) {
            // Per-app background data toggle.
            "dataSaver" -> Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, uri)
            "appDetails" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            // Straight into this app's notification settings.
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            else -> null
        } ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when no screen handles the intent. That becomes false here, and the
        // app-details page is tried instead. An unknown kind returned false earlier and gets no
        // fallback.
        val opened = runCatching { startActivity(intent); true }.getOrNull() ?: false
        if (opened) return true
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { startActivity(details); true }.getOrNull() ?: false
    }

    /**
     * The device's Android ID, trimmed and lowercased. Known-degenerate values
     * (shorter than 16 characters, a known-bad constant, all zeros) are
     * dropped rather than returned.
     */
    private fun deviceAnchor(): String? {
        val raw = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.lowercase() ?: return null
        val bad = listOf("9774d56d682e549c")
        // Degenerate values become null instead of a shared identifier.
        if (raw.length < 16 || raw in bad || raw.all { it == '0' }) return null
        return raw
    }

    /**
     * Why recent processes of this app ended, per Android's ActivityManager
     * history (up to 8 entries). API 30+ only; older releases return an empty
     * list.
     */
    private fun exitReasons(): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val am = getSystemService(android.app.ActivityManager::class.java) ?: return emptyList()
        val codeNames = mapOf(
            android.app.ApplicationExitInfo.REASON_ANR to "подвис (ANR)",
            android.app.ApplicationExitInfo.REASON_CRASH to "аварийное завершение (Java)",
            android.app.ApplicationExitInfo.REASON_CRASH_NATIVE to "аварийное завершение (нативное)",
            android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED to "упал зависимый процесс",
            android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "перерасход ресурсов",
            android.app.ApplicationExitInfo.REASON_EXIT_SELF to "штатный выход",
            android.app.ApplicationExitInfo.REASON_LOW_MEMORY to "нехватка памяти в системе",
            android.app.ApplicationExitInfo.REASON_OTHER to "иное (чаще всего менеджер питания)",
            android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE to "смена разрешений",
            android.app.ApplicationExitInfo.REASON_SIGNALED to "сигнал извне",
            android.app.ApplicationExitInfo.REASON_USER_REQUESTED to "остановлено пользователем",
            android.app.ApplicationExitInfo.REASON_USER_STOPPED to "остановлено системой по требованию",
        )
        // The 8 most recent exits of any process of this package.
        val all = runCatching { am.getHistoricalProcessExitReasons(packageName, 0, 8) }
            .getOrNull() ?: return emptyList()
        // Locale.US keeps ASCII digits. Times are shown in the device's default time zone.
        val fmt = java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.US)
        return all.map { e ->
            val reason = codeNames[e.reason] ?: "код ${e.reason}"
            // "com.x:vpn" becomes ":vpn". The main process name equals the package, leaving "" and
            // so "main". A name without the package is kept whole.
            val proc = e.processName.substringAfter(packageName).ifEmpty { "main" }
            // rss is in kB, so integer division gives MB, for example 153600 kB is 150.
            val rss = e.rss / 1024
            "${fmt.format(Date(e.timestamp))} $proc: $reason, RSS ${rss}МБ" +
                (e.description?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")
        }
    }

    private fun freeBytes(): Long = runCatching {
        // Failure also reads as 0, the same as a full disk.
        android.os.StatFs(filesDir.absolutePath).availableBytes
    }.getOrDefault(0L)

    private fun isMetered(cm: ConnectivityManager?): Boolean {
        if (cm == null) return false
        for (net in runCatching { cm.allNetworks }.getOrDefault(emptyArray())) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            // Only the first non-VPN internet network is judged. None found reads as not metered.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        return false
    }

    /** Whether a VPN app other than this one holds the always-on slot. */
    private fun alwaysOnVpnOther(): Boolean {
        val name = runCatching { Settings.Secure.getString(contentResolver, "always_on_vpn_app") }.getOrNull()
        // Null or blank means no app holds the slot. This package itself is not "other".
        return name != null && name.isNotBlank() && name != packageName
    }

    /**
     * Reads a field of our :vpn process from /proc/<pid>/status, in kB.
     * `VmRSS` is the current resident memory; `VmHWM` is the peak since the
     * process started. Returns 0 when the value is unavailable.
     */
    private fun vpnProcStatus(field: String): Long = runCatching {
        val am = getSystemService(android.app.ActivityManager::class.java) ?: return@runCatching 0L
        // Only the first running ":vpn" process is read. 0 when none is running.
        val pid = am.runningAppProcesses?.firstOrNull { it.processName.endsWith(":vpn") }?.pid ?: return@runCatching 0L
        // For "VmRSS:   12345 kB" the split gives ["VmRSS:", "12345", "kB"], and index 1 is 12345.
        java.io.File("/proc/$pid/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("$field:") }
                ?.split(Regex("\\s+"))?.getOrNull(1)?.toLongOrNull() ?: 0L
        }
    }.getOrDefault(0L)

    private companion object {
        // Must match the channel name used on the Dart side, or calls go unanswered.
        const val CH_HEALTH = "berloga/tunnel_health"
    }
}
