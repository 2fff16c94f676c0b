/*
 * Bridges the Flutter monitor channel to the VPN side. Live connections come from a libbox
 * CommandClient subscribed with command 4: its events go into ConnectionsReader, whose callback
 * maps snapshots to LiveConnection and posts them to Flutter on the main thread. Protection
 * status, app policies, icons and settings are handled by direct calls. The wanted, paused and
 * closed flags and commandClient are read and written from the main thread, the single executor
 * thread and libbox callbacks. register must come first, and unregister sets closed so that no
 * later task or retry reconnects.
 */
package com.bellavia.app.monitor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.bellavia.app.battery.BatteryGuard
import com.bellavia.app.channel.AppIcon
import com.bellavia.app.channel.AppPolicy
import com.bellavia.app.channel.AppPolicyEntry
import com.bellavia.app.channel.LiveConnection
import com.bellavia.app.channel.LiveProtection
import com.bellavia.app.channel.MonitorFlutterApi
import com.bellavia.app.channel.MonitorHostApi
import com.bellavia.app.channel.MonitorSplitMode
import com.bellavia.app.channel.ProtectionStatus
import com.bellavia.app.core.SingBoxCore
import com.bellavia.app.store.Prefs

import io.flutter.plugin.common.BinaryMessenger

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Мост монитора: соединения — CommandClient к CommandServer в :vpn; политики/иконки/статус — прямые
 * вызовы. События — [MonitorFlutterApi].
 */
class MonitorHostApiImpl(
    private val appContext: Context,
    private val messenger: BinaryMessenger,
    private val enforcer: (mode: Int, include: List<String>, excluded: List<String>) -> Unit = { _, _, _ -> },
    private val monitorToggle: (Boolean) -> Unit = {},
    private val connectionCloser: (String) -> Unit = {},
    /** Защитное состояние, применяемое в :vpn; null — недоступно. */
    private val liveProtection: () -> LiveProtection? = { null },
) : MonitorHostApi {

    // Flutter results and events are always posted here, because platform-channel messages must be
    // sent on the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val flutterApi = MonitorFlutterApi(messenger)
    private val policyStore = FirewallPolicyStore(appContext)
    /** Подключён ли CommandClient к :vpn CommandServer. */
    @Volatile private var commandClient: CommandClient? = null
    /**
     * Фоновый поток под CommandClient и чтение соединений, чтобы не грузить main.
     * Один поток — задачи выполняются в порядке постановки, результаты всё равно шлём на main.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Запрошен ли монитор соединений из Flutter. */
    @Volatile private var wanted = false
    /** Сбор соединений приостановлен через [setPaused]. */
    @Volatile private var paused = false
    // Set only in unregister and never cleared; submit, connectClient, retryConnect and setPaused
    // all check it, so once closed nothing reconnects.
    @Volatile private var closed = false
    // Mapping runs on the reader's calling thread; only the send to Flutter is posted to main.
    private val reader = ConnectionsReader(appContext) { list, leakDetected ->
        val mapped = list.map { it.toPigeon() }
        main.post { flutterApi.onConnections(mapped, leakDetected) {} }
    }

    /** Поднять клиент на фоновом потоке (подключится, только если это сейчас нужно и можно). */
    private fun startClient() = submit {
        // ошибка setup игнорируется — подключение всё равно пробуем
        runCatching { SingBoxCore.ensureSetup(appContext) }
        // Runs even when ensureSetup threw, because runCatching swallows that failure.
        connectClient()
    }

    /** Отключить клиент и сбросить читатель соединений. */
    private fun stopClient() {
        // The field is cleared before the disconnect is queued, so ConnHandler.disconnected sees a
        // different client and schedules no retry.
        val client = commandClient
        commandClient = null
        submit { runCatching { client?.disconnect() } }
        // The reset runs at once on the caller's thread, not on the executor.
        reader.reset()
    }

    private fun connectClient() {
        // The check for an existing client makes repeated startClient calls queued on the one
        // thread connect only once.
        if (closed || paused || !reader.enabled || commandClient != null) return
        try {
            val options = CommandClientOptions().apply {
                addCommand(4)
                statusInterval = 1_000_000_000L // статус не слушаем
            }
            val handler = ConnHandler()
            val client = Libbox.newCommandClient(handler, options)
            // Set before connect so that disconnected() can tell whether the field still holds
            // this client.
            handler.client = client
            client.connect()
            commandClient = client
            Log.i(TAG, "conn client connected to :vpn CommandServer")
        } catch (t: Throwable) {
            // On failure a retry is posted for 2000 ms later, and retryConnect re-checks the
            // flags. Repeated failures therefore retry every 2 s until the monitor is paused,
            // unwanted or closed.
            Log.w(TAG, "conn client connect: ${t.message}")
            // повторим через паузу
            if (!closed) main.postDelayed({ retryConnect() }, 2000)
        }
    }

    // Runs on main after a delay; the flags may have changed since the retry was scheduled, so
    // they are checked again.
    private fun retryConnect() {
        if (!closed && !paused && reader.enabled && commandClient == null) {
            submit { connectClient() }
        }
    }

    /** Выполнить на фоновом потоке; если поток недоступен — пропустить. */
    private fun submit(block: () -> Unit) {
        // After closing, tasks are dropped silently. A race with shutdown makes execute throw
        // RejectedExecutionException, which is caught and logged below.
        if (closed || executor.isShutdown) return
        try {
            executor.execute(block)
        } catch (t: Throwable) {
            Log.w(TAG, "задача монитора не принята: ${t.message}")
        }
    }

    inner class ConnHandler : CommandClientHandler {
        var client: CommandClient? = null
        override fun connected() {}
        override fun disconnected(message: String?) {
            // A late callback from a client already replaced leaves the live one in the field.
            if (commandClient !== client) return
            // Clears the field so connectClient's guard lets a new client connect. It retries
            // after 1500 ms only while the monitor is still wanted, unpaused and open.
            commandClient = null
            if (!closed && !paused && reader.enabled) {
                main.postDelayed({ retryConnect() }, 1500)
            }
        }
        override fun writeConnectionEvents(events: ConnectionEvents) {
            // Called on whatever thread libbox delivers events from; the reader's callback handles
            // the move to main.
            reader.onConnectionEvents(events)
        }
        // остальные события CommandClient монитору не нужны
        override fun clearLogs() {}
        override fun writeGroups(message: OutboundGroupIterator) {}
        override fun initializeClashMode(modeList: StringIterator, currentMode: String) {}
        override fun updateClashMode(newMode: String) {}
        override fun writeLogs(messageList: LogIterator) {}
        override fun writeOutbounds(message: OutboundGroupItemIterator) {}
        override fun writeStatus(message: StatusMessage) {}
        override fun setDefaultLogLevel(level: Int) {}
    }

    fun register() = MonitorHostApi.setUp(messenger, this)

    // closed is set first so pending tasks and retries become no-ops. Pending retries and queued
    // Flutter posts are removed, and the client is disconnected on this thread. shutdown still
    // lets already queued tasks run, but connectClient returns at once because closed is set.
    fun unregister() {
        closed = true
        MonitorHostApi.setUp(messenger, null)
        reader.enabled = false
        main.removeCallbacksAndMessages(null)
        runCatching { commandClient?.disconnect() }
        commandClient = null
        executor.shutdown()
    }

    override fun setConnectionMonitor(wanted: Boolean) {
        // wanted is stored even while paused, so setPaused(false) knows whether to restart the
        // client.
        this.wanted = wanted
        reader.enabled = wanted
        if (wanted && !paused) {
            startClient()
        } else {
            stopClient()
        }
    }

    /**
     * Пауза/возобновление сбора соединений. Возобновление поднимает клиент ТОЛЬКО если монитор
     * был запрошен (wanted).
     */
    fun setPaused(paused: Boolean) {
        // A repeated value is ignored, so the client is not restarted twice.
        if (closed || this.paused == paused) return
        this.paused = paused
        if (paused) {
            stopClient()
        } else if (wanted) {
            startClient()
        }
    }

    override fun getProtectionStatus(): ProtectionStatus {
        // VpnService.prepare returns null when VPN consent has already been granted; any exception
        // counts as not prepared.
        val prepared = try { VpnService.prepare(appContext) == null } catch (_: Throwable) { false }
        // состояние из :vpn; если недоступно — фолбэк на Prefs
        val live = try { liveProtection() } catch (_: Throwable) { null }
        val alwaysOn = live?.alwaysOn ?: Prefs.alwaysOn(appContext)
        val lockdown = live?.lockdown ?: false
        // Unlike alwaysOn and lockdown, the kill switch always comes from Prefs.
        val killswitch = Prefs.killSwitch(appContext)
        val batteryIgnored = try { BatteryGuard.isIgnoring(appContext) } catch (_: Throwable) { false }
        return ProtectionStatus(alwaysOn, lockdown, prepared, killswitch, batteryIgnored)
    }

    override fun openVpnSettings() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because appContext is not an Activity context.
            appContext.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) { Log.w(TAG, "openVpnSettings: ${t.message}") }
    }

    override fun getConnections(callback: (Result<List<LiveConnection>>) -> Unit) {
        // снапшот — в фоне, не блокируя платформ-канал на main
        submit {
            // Runs on the executor, so it is queued behind any pending connect or disconnect.
            val snapshot = reader.snapshot().map { it.toPigeon() }
            main.post { callback(Result.success(snapshot)) }
        }
    }

    override fun closeConnection(id: String) {
        // Marked locally first so the next snapshot shows the closure even when no client is
        // connected to pass it on.
        reader.markClosedLocally(id)
        submit { runCatching { commandClient?.closeConnection(id) } }
    }

    override fun applyAppPolicies(
        defaultPolicy: AppPolicy,
        mode: MonitorSplitMode,
        tunnelPackages: List<String>,
        entries: List<AppPolicyEntry>,
    ) {
        // associate keeps the last entry per package. For [a→DIRECT, a→BLOCKED] the store gets {a:
        // BLOCKED}, and the enforcer's excluded list contains "a" once.
        policyStore.replaceAll(defaultPolicy.toRaw(), entries.associate { it.packageName to it.policy.toRaw() })
        // The enforcer's excluded list holds exactly the packages whose policy is BLOCKED.
        enforcer(mode.toRaw(), tunnelPackages, entries.filter { it.policy == AppPolicy.BLOCKED }.map { it.packageName })
    }

    override fun getAppIcon(packageName: String, callback: (Result<AppIcon>) -> Unit) {
        submit {
            // The result is always a success; when the package or drawable can't be loaded, the
            // PNG is null.
            val png = try { loadIconPng(packageName) } catch (_: Throwable) { null }
            main.post { callback(Result.success(AppIcon(packageName, png))) }
        }
    }

    /** Передать соединения во Flutter. */
    fun pushConnections(connections: List<ConnectionSnapshot>, leakDetected: Boolean) {
        val mapped = connections.map { it.toPigeon() }
        main.post { flutterApi.onConnections(mapped, leakDetected) {} }
    }

    private fun loadIconPng(packageName: String): ByteArray? {
        // Throws NameNotFoundException for an unknown package; getAppIcon catches it.
        val drawable = appContext.packageManager.getApplicationIcon(packageName)
        val bitmap = drawable.toBitmapCompat(MAX_ICON, MAX_ICON) ?: return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    // Only BitmapDrawables are scaled to width×height. Other drawables are drawn at their
    // intrinsic size: one reporting 192×192 becomes 192×192, while one reporting -1 gets 96×96.
    // Any failure yields null.
    private fun Drawable.toBitmapCompat(width: Int, height: Int): Bitmap? = runCatching {
        if (this is BitmapDrawable && this.bitmap != null) {
            Bitmap.createScaledBitmap(this.bitmap, width, height, true)
        } else {
            val bmp = Bitmap.createBitmap(if (intrinsicWidth > 0) intrinsicWidth else width,
                if (intrinsicHeight > 0) intrinsicHeight else height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            bmp
        }
    }.getOrNull()

    // uid is widened to Long for the Pigeon type; all other fields are copied across as they are.
    private fun ConnectionSnapshot.toPigeon() = LiveConnection(
        id = id, uid = uid.toLong(), packageName = packageName, network = network,
        destination = destination, domain = domain, l7 = l7,
        outboundTag = outboundTag, outboundType = outboundType,
        rule = rule, upBytes = upBytes, downBytes = downBytes, upSpeedBps = upSpeedBps, downSpeedBps = downSpeedBps,
        createdAtMs = createdAtMs, closedAtMs = closedAtMs, leaked = leaked,
    )

    // An exhaustive when, so adding an AppPolicy value forces a new mapping here.
    private fun AppPolicy.toRaw(): Int = when (this) {
        AppPolicy.VIA_VPN -> FirewallPolicyStore.POLICY_VIA_VPN
        AppPolicy.DIRECT -> FirewallPolicyStore.POLICY_DIRECT
        AppPolicy.BLOCKED -> FirewallPolicyStore.POLICY_BLOCKED
    }

    // Converts the split mode to the raw store constant passed to the enforcer.
    private fun MonitorSplitMode.toRaw(): Int = when (this) {
        MonitorSplitMode.OFF -> FirewallPolicyStore.MODE_OFF
        MonitorSplitMode.INCLUDE -> FirewallPolicyStore.MODE_INCLUDE
        MonitorSplitMode.EXCLUDE -> FirewallPolicyStore.MODE_EXCLUDE
    }

    companion object {
        private const val TAG = "BerlogaMonitorHost"
        /**
         * Side length in pixels used to scale BitmapDrawables and as the fallback when a drawable
         * has no intrinsic size.
         */
        private const val MAX_ICON = 96
    }
}
