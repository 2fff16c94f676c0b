/*
 * Implements the Pigeon host API for the VPN: Dart commands reach the bound VPN service through
 * VpnServiceConnection, and callbacks from the service arrive on an AIDL stub and are forwarded to
 * VpnFlutterApi. Commands that use the service run one at a time on a single background thread.
 * Each one replies to Dart on the main looper. register must run before Dart can call in;
 * unregister removes the handler, unbinds and shuts the executor down. An Activity given through
 * attachActivity is held weakly and used for the consent and settings screens, with the
 * application context as the fallback.
 */
package com.bellavia.app.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.bellavia.app.battery.BatteryGuard
import com.bellavia.app.battery.OemAutoStart
import com.bellavia.app.ipc.IVpnCallback
import com.bellavia.app.ipc.LatencyResultParcel
import com.bellavia.app.ipc.TunnelConfigParcel
import com.bellavia.app.ipc.VpnServiceConnection
import com.bellavia.app.ipc.VpnStatusParcel
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_CONNECTED
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_IDLE
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_RECONNECTING
import com.bellavia.app.net.UnderlayBinder
import com.bellavia.app.store.ConfigCache
import com.bellavia.app.store.Prefs
import com.bellavia.app.vpn.BerlogaVpnService

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import io.flutter.plugin.common.BinaryMessenger

/**
 * Реализация Pigeon-контракта [VpnHostApi]: маршрутизация «Dart → свой Service» (через
 * [VpnServiceConnection]) и переброс событий «Service → Dart» (обратный вызов сервиса → [VpnFlutterApi]).
 */
class BerlogaVpnHostApi(
    private val appContext: Context,
    private val messenger: BinaryMessenger,
) : VpnHostApi {

    /**
     * Every call into flutterApi and every Dart reply is posted here, because Binder callbacks and
     * executor tasks run off the main thread and Flutter platform channels must be called on the
     * platform thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker runs start, switchNode, stop and urlTest in the order they were submitted,
     * so a stop sent after a start runs after it. This also keeps blocking IPC off the main
     * thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val flutterApi = VpnFlutterApi(messenger)
    /**
     * Held weakly so this object does not keep a destroyed Activity alive. It is empty until
     * attachActivity is called.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(null)

    /**
     * This Binder stub is given to the connection, so the service can push events once bound.
     * Every method only hops to the main thread before forwarding.
     */
    private val callbackStub = object : IVpnCallback.Stub() {
        override fun onStage(
            stage: Int, nodeId: String?, country: String?, protocol: String?,
            core: Int, sinceEpochMs: Long,
        ) {
            main.post {
                // Привязка к под-сети активна только на стадиях 3 и 4.
                val connected = stage == STAGE_CONNECTED || stage == STAGE_RECONNECTING
                // This runs on every stage event. It passes false for any stage other than
                // connected or reconnecting.
                UnderlayBinder.update(appContext, connected)
                // Unknown stage codes become IDLE and negative core codes become null. The Dart
                // reply is ignored.
                flutterApi.onStage(
                    VpnStatus(vpnStageOf(stage), nodeId, country, protocol, coreKindOf(core), sinceEpochMs)
                ) { /* ack */ }
            }
        }

        override fun onTraffic(txBytes: Long, rxBytes: Long, txRate: Long, rxRate: Long) {
            main.post {
                flutterApi.onTraffic(txBytes, rxBytes, txRate, rxRate) { }
            }
        }

        override fun onError(code: String?, message: String?, fatal: Boolean) {
            main.post {
                // A null code is sent as "unknown" and a null message as an empty string.
                flutterApi.onError(code ?: "unknown", message.orEmpty(), fatal) { }
            }
        }

        override fun onLatency(nodeId: String?, rttMs: Int, ok: Boolean) {
            main.post {
                // A null nodeId becomes an empty string, and the Int RTT is widened to Long for
                // Pigeon.
                flutterApi.onLatency(LatencyResult(nodeId.orEmpty(), rttMs.toLong(), ok)) { }
            }
        }

        override fun onNetworkChange(network: String?, connected: Boolean) {
            main.post {
                // A null network name is reported as "other".
                flutterApi.onNetworkChange(network ?: "other", connected) { }
            }
        }

        override fun onRevoked() {
            main.post { flutterApi.onRevoked { } }
        }
    }

    private val connection = VpnServiceConnection(appContext, callbackStub)

    /** Поднимает реестры Pigeon и AIDL-связку с сервисом. */
    fun register() {
        VpnHostApi.setUp(messenger, this)
        // Binds with autoCreate = false, while start and the switchNode fallback use true.
        connection.bind(autoCreate = false)
    }

    fun unregister() {
        // Passing null detaches this object from the channel. Any exception from unbind is
        // swallowed, so the executor shutdown below still runs.
        VpnHostApi.setUp(messenger, null)
        runCatching { connection.unbind() }
        // Tasks already queued still finish. Any later execute call is rejected with
        // RejectedExecutionException.
        executor.shutdown()
    }

    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    private val activity: Activity? get() = activityRef.get()

    override fun openOemAutoStartSettings() {
        // Falls back to the application context when no Activity is attached or it has been
        // collected.
        OemAutoStart.open(activity ?: appContext)
    }

    override fun isIgnoringBatteryOptimizations(): Boolean = BatteryGuard.isIgnoring(appContext)

    override fun requestIgnoreBatteryOptimizations() {
        BatteryGuard.request(activity ?: appContext)
    }

    override fun listInstalledApps(): List<InstalledApp> {
        val pm = appContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION") // Берём пакеты, у которых есть лаунчер-активити.
        val resolved = pm.queryIntentActivities(intent, 0)
        // An app with several launcher activities resolves more than once, hence distinctBy. This
        // app's own package is excluded. Sorting by the lowercased label orders "Alpha" before
        // "zoom" whatever the case.
        return resolved
            .mapNotNull { ri ->
                val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                if (pkg == appContext.packageName) return@mapNotNull null
                InstalledApp(pkg, ri.loadLabel(pm).toString())
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    // region VpnHostApi — команды Dart → Service

    override fun prepare(callback: (Result<PrepareResult>) -> Unit) {
        // A null intent means consent is already held, so no dialog is needed. An exception from
        // prepare() is passed to Dart as an error.
        val intent = try { VpnService.prepare(appContext) } catch (t: Throwable) {
            callback(Result.failure(t))
            return
        }
        if (intent == null) {
            callback(Result.success(PrepareResult(granted = true, needsUser = false)))
            return
        }
        val act = activity
        // Consent is needed but there is no Activity to show it. The reply is granted = false with
        // needsUser = true, and no dialog is shown.
        if (act == null) {
            callback(Result.success(PrepareResult(granted = false, needsUser = true)))
            return
        }
        // needsUser = true marks that a dialog was shown. The grant result is posted to the main
        // thread before replying.
        ConsentActivity.request(act) { granted ->
            main.post { callback(Result.success(PrepareResult(granted = granted, needsUser = true))) }
        }
    }

    override fun start(config: TunnelConfig, callback: (Result<Unit>) -> Unit) {
        // The config is converted on the calling thread, then saved, the foreground service
        // started, and the service bound with autoCreate before start is called. Success is
        // reported only after run returns.
        val parcel = config.toParcel()
        executor.execute {
            ConfigCache.save(appContext, parcel)
            // Сначала запускаем foreground-сервис, затем bind.
            ContextCompat.startForegroundService(appContext, Intent(appContext, BerlogaVpnService::class.java).setAction(BerlogaVpnService.ACTION_START))
            connection.run(autoCreate = true) { control ->
                control.start(parcel)
            }
            main.post { callback(Result.success(Unit)) }
        }
    }

    override fun switchNode(config: TunnelConfig, callback: (Result<Unit>) -> Unit) {
        val parcel = config.toParcel()
        executor.execute {
            ConfigCache.save(appContext, parcel)
            // A false result means the switch could not be done through the bound service. The
            // fallback then repeats the full start sequence with the new config.
            val switched = connection.tryRun { control -> control.switchNode(parcel) }
            if (!switched) {
                // Не подключены/сервис не привязан — поднимаем сразу на выбранной ноде.
                ContextCompat.startForegroundService(appContext, Intent(appContext, BerlogaVpnService::class.java).setAction(BerlogaVpnService.ACTION_START))
                connection.run(autoCreate = true) { it.start(parcel) }
            }
            main.post { callback(Result.success(Unit)) }
        }
    }

    override fun stop(callback: (Result<Unit>) -> Unit) {
        executor.execute {
            // Does nothing if the service is not bound, and success is reported either way.
            connection.tryRun { it.stop() }
            main.post { callback(Result.success(Unit)) }
        }
    }

    override fun getStatus(): VpnStatus {
        // Runs synchronously on the caller's thread. If the service is unbound or the status call
        // throws, an idle parcel is used.
        val p = connection.control?.let { control -> runCatching { control.status }.getOrNull() }
            ?: VpnStatusParcel.idle()
        return VpnStatus(vpnStageOf(p.stage), p.nodeId, p.country, p.protocol, coreKindOf(p.core), p.sinceEpochMs)
    }

    override fun urlTest(nodeIds: List<String>, callback: (Result<List<LatencyResult>>) -> Unit) {
        executor.execute {
            // Живой замер — IPC в сервис (при ошибке — пустой список); офлайн — заглушка (сервис ещё не привязан).
            val control = connection.control
            val parcels = if (control != null) {
                runCatching { control.urlTest(nodeIds) }.getOrDefault(emptyList())
            } else {
                nodeIds.map { LatencyResultParcel(it, -1, false) }
            }
            // In the offline case each node yields an RTT of -1 with ok = false.
            val results = parcels.map { bg -> LatencyResult(bg.nodeId, bg.rttMs.toLong(), bg.ok) }
            main.post { callback(Result.success(results)) }
        }
    }

    /** Живое состояние AlwaysOn/Lockdown из уже привязанного сервиса — БЕЗ `bind(autoCreate)`/старта.
     * `null`, если сервис не привязан, статус недоступен или стадия простоя. */
    fun liveProtection(): LiveProtection? {
        val control = connection.control ?: return null
        val p = runCatching { control.status }.getOrNull() ?: return null
        return if (p.stage == STAGE_IDLE) null else LiveProtection(p.alwaysOn, p.lockdown)
    }

    override fun setAlwaysOn(enabled: Boolean) {
        // Only stored in Prefs and not sent to the service, unlike the kill switch and split
        // tunnel.
        Prefs.setAlwaysOn(appContext, enabled)
    }

    override fun setKillSwitch(enabled: Boolean) {
        Prefs.setKillSwitch(appContext, enabled)
        // The preference is saved even when the service is not bound and tryRun sends nothing.
        connection.tryRun { it.setKillSwitch(enabled) }
    }

    override fun applySplitTunnel(mode: SplitMode, packages: List<String>) {
        Prefs.setSplit(appContext, mode.raw, packages)
        connection.tryRun { it.applySplitTunnel(mode.raw, packages) }
    }

    // endregion

    // region Маппинг enum'ов (raw → enum; отрицательный/неизвестный → null или IDLE)

    private fun coreKindOf(raw: Int): CoreKind? = if (raw < 0) null else CoreKind.ofRaw(raw)

    /**
     * Any raw value that VpnStage.ofRaw does not recognise maps to IDLE.
     */
    private fun vpnStageOf(raw: Int): VpnStage = VpnStage.ofRaw(raw) ?: VpnStage.IDLE

    // endregion
}

/**
 * Converts the Pigeon config into the AIDL parcel. Enums become their raw ints, and mtu is
 * narrowed from Long to Int, so values above Int.MAX_VALUE wrap.
 */
private fun TunnelConfig.toParcel(): TunnelConfigParcel = TunnelConfigParcel(
    singBoxConfigJson = singBoxConfigJson,
    xrayConfigJson = xrayConfigJson,
    mtu = mtu.toInt(),
    splitMode = splitMode.raw,
    splitPackages = splitPackages,
    killSwitch = killSwitch,
    nodeId = nodeId,
    country = country,
    protocol = protocol,
    core = core.raw,
)
