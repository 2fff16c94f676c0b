/*
 * Runs the VPN tunnel as a foreground service. It takes start, stop, switch and split-tunnel
 * requests from a bound control binder and from start intents, and hands each connection to a
 * CoreSupervisor, which reports back through the Events callbacks. Stage changes arrive in
 * onStage, which updates the notification, pushes status to the binder and, on idle, tears the
 * service down. Several triggers lead into wakeUp or reviveIfBroken: a heartbeat alarm, network
 * return, screen on and wake from sleep. Shared state sits in volatile fields because lifecycle
 * calls, supervisor callbacks and Default-dispatcher coroutines all read and write it.
 */
package com.bellavia.app.vpn

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.bellavia.app.core.CoreBridge
import com.bellavia.app.core.SingBoxCore
import com.bellavia.app.ipc.LatencyResultParcel
import com.bellavia.app.ipc.TunnelConfigParcel
import com.bellavia.app.ipc.VpnControlBinder
import com.bellavia.app.ipc.VpnStatusParcel
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_CONNECTED
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_CONNECTING
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_ERROR
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_IDLE
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_PREPARING
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_RECONNECTING
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_STOPPING
import com.bellavia.app.net.NetworkMonitor
import com.bellavia.app.split.SplitState
import com.bellavia.app.store.ConfigCache

import io.nekohasekai.libbox.TunOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BerlogaVpnService : VpnService(), CoreSupervisor.Events {
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings; the scope
     * itself is cancelled only from onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private lateinit var foreground: ForegroundController
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var deviceState: DeviceStateWatcher
    /**
     * onUiBound checks isInitialized before using this, so a bind notification that arrives while
     * it is unset is ignored.
     */
    internal lateinit var supervisor: CoreSupervisor
    private val binder: VpnControlBinder = VpnControlBinder(this)

    @Volatile
    private var stage: Int = STAGE_IDLE
    @Volatile
    private var activeConfig: TunnelConfigParcel? = null
    @Volatile
    private var killSwitch: Boolean = false
    @Volatile
    private var sinceMs: Long = 0L
    @Volatile
    private var tun: ParcelFileDescriptor? = null
    @Volatile
    private var reviveAt: Long = 0L

    @Volatile
    private var resumeLock: PowerManager.WakeLock? = null

    @Volatile
    private var splitOverride: SplitState? = null

    override fun onBind(intent: Intent?): IBinder? {
        // Binds that use the VpnService SERVICE_INTERFACE action get the platform binder; every
        // other bind gets the app's control binder.
        if (intent?.action == SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Computed once per service instance and captured by the bridge factory, so every
        // CoreBridge it builds gets the same limit; for example, 128 MiB becomes 134,217,728
        // bytes.
        val memLimitBytes = goMemLimitMib() * 1024L * 1024L
        foreground = ForegroundController(this)
        networkMonitor = NetworkMonitor(this) { name, up -> onNetworkChange(name, up) }
        supervisor = CoreSupervisor(
            scope = scope,
            events = this,
            bridgeFactory = {
                CoreBridge(
                    service = this,
                    networkMonitor = networkMonitor,
                    onTraffic = { txBytes, rxBytes, txRate, rxRate ->
                        onTraffic(txBytes, rxBytes, txRate, rxRate)
                    },
                ).apply { this.memLimitBytes = memLimitBytes }
            },
        )
        // Interactive changes reach the supervisor, and turning the screen on can trigger a
        // revive; the second callback runs healAfterSleep.
        deviceState = DeviceStateWatcher(this, { interactive ->
            supervisor.setScreenOn(interactive)
            if (interactive) onScreenOn()
        }, { healAfterSleep() })
        deviceState.start()
        if (BackgroundJournal.endedBadly(applicationContext)) {
            BackgroundJournal.add(
                applicationContext,
                "прошлый раз туннель не прощался — выключила система"
            )
        }
    }

    /**
     * Uses one twenty-fourth of total RAM in MiB, clamped to 96..160. For example, 3072 MiB gives
     * 128, 2048 MiB gives 85 and is raised to 96, and 8192 MiB gives 341 and is cut to 160. Falls
     * back to 128 when there is no ActivityManager, the query throws or the total is not positive.
     */
    private fun goMemLimitMib(): Int {
        val am = getSystemService(ActivityManager::class.java) ?: return 128
        val info = ActivityManager.MemoryInfo()
        // onFailure is inline, so this return exits goMemLimitMib itself, not just the lambda.
        runCatching { am.getMemoryInfo(info) }.onFailure { return 128 }
        val ramMib = (info.totalMem / (1024L * 1024L)).toInt()
        if (ramMib <= 0) return 128
        return (ramMib / 24).coerceIn(96, 160)
    }

    private fun onTraffic(txBytes: Long, rxBytes: Long, txRate: Long, rxRate: Long) {
        binder.emitTraffic(txBytes, rxBytes, txRate, rxRate)
    }

    /**
     * Every branch enters the foreground before anything else, because a service started through
     * startForegroundService, as the heartbeat alarm does, must post its notification promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_HEARTBEAT -> {
                // Show the connected text only when the tunnel is already up.
                foreground.startForeground(stageText(if (stage == STAGE_CONNECTED) stage else STAGE_CONNECTING))
                scope.launch { heartbeat() }
                return Service.START_STICKY
            }
            ACTION_STOP -> {
                foreground.startForeground(stageText(STAGE_STOPPING))
                requestStop()
                // Not sticky, so the system does not recreate the service after a user stop. A
                // sticky restart delivers a null intent, which lands in the else branch.
                return Service.START_NOT_STICKY
            }
            else -> {
                foreground.startForeground(stageText(STAGE_CONNECTING))
                // Reconnects only when the supervisor has no config, so a repeated start command
                // does not disturb a running tunnel.
                scope.launch { connectFromCacheIfIdle() }
                return Service.START_STICKY
            }
        }
    }

    override fun onDestroy() {
        releaseResumeLock()
        runCatching { deviceState.stop() }
        runCatching { networkMonitor.stop() }
        val stopping = supervisor.stop()
        binder.kill()
        runCatching { tun?.close() }
        tun = null
        // Cancelled once the stop has run; cancelling at once would drop it and leave the core up.
        stopping.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "onRevoke — другое VPN-приложение перехватило туннель")
        binder.emitRevoked()
        // After another VPN app takes the interface, the binder is told and the supervisor is
        // stopped; the service itself is not stopped here.
        supervisor.stop()
        super.onRevoke()
    }

    /**
     * Stores the stage before anything else, so stageText and coreForStage read the new value.
     * Idle runs the full cleanup, while error and connected arm the one-shot heartbeat alarm so
     * recovery checks keep running. For example, a reconnecting stage writes two journal lines,
     * this one and the one in its own branch below.
     */
    override fun onStage(stage: Int) {
        if (stage == STAGE_RECONNECTING) {
            BackgroundJournal.add(applicationContext, "сторож: перезапускаю ядро")
        }
        this.stage = stage
        if (stage == STAGE_IDLE) {
            sinceMs = 0L
            onStoppedCleanup()
        } else if (stage == STAGE_CONNECTING) {
            // A stop's cleanup stopped the watcher, and the instance lives on while the UI is bound.
            deviceState.start()
        } else if (stage == STAGE_ERROR) {
            armHeartbeat()
        } else if (stage == STAGE_CONNECTED) {
            // The first connect sets the time, and later connected stages keep it until idle
            // resets it to zero.
            if (sinceMs == 0L) sinceMs = System.currentTimeMillis()
            armHeartbeat()
            BackgroundJournal.add(
                applicationContext,
                "подключено · " + (activeConfig?.country ?: "узел"),
            )
        } else if (stage == STAGE_RECONNECTING) {
            BackgroundJournal.add(applicationContext, "переподключение ядра")
        }
        if (stage != STAGE_IDLE) {
            // Skipped for idle, since onStoppedCleanup has just removed the foreground
            // notification.
            runCatching { foreground.update(stageText(stage)) }
        }
        binder.emitStage(
            stage,
            activeConfig?.nodeId,
            activeConfig?.country,
            activeConfig?.protocol,
            coreForStage(),
            sinceMs,
        )
    }

    override fun onError(code: String, message: String, retryable: Boolean) {
        Log.w(TAG, "core error [$code] $message (retryable=$retryable)")
        binder.emitError(code, message, retryable)
    }

    override fun onReset() {
        BackgroundJournal.add(applicationContext, "сторож: линия молчала — сбросил соединения")
        BackgroundJournal.add(applicationContext, "линия молчала — сбросили соединения")
    }

    /**
     * Takes back the previous config and caches it, so a later cold start from cache uses the
     * config the supervisor fell back to.
     */
    override fun onRollback(previous: TunnelConfigParcel) {
        applyFrom(previous)
        runCatching { ConfigCache.save(applicationContext, previous) }
    }

    override fun killSwitchOn(): Boolean = killSwitch

    /**
     * Saving to ConfigCache before connecting lets a sticky restart or heartbeat rebuild the
     * tunnel from cache.
     */
    fun requestStart(config: TunnelConfigParcel) {
        runCatching { foreground.startForeground(stageText(STAGE_CONNECTING)) }
        applyFrom(config)
        ConfigCache.save(applicationContext, config)
        supervisor.connect(config)
    }

    fun requestStop() {
        supervisor.stop()
    }

    fun requestSwitch(config: TunnelConfigParcel) {
        applyFrom(config)
        ConfigCache.save(applicationContext, config)
        supervisor.connect(config)
    }

    /**
     * Measures nothing. Each requested node gets a result of -1 ms and not ok, emitted to the
     * binder and returned in input order; an empty list emits nothing.
     */
    fun urlTest(nodeIds: List<String>): List<LatencyResultParcel> {
        val results = nodeIds.map { nodeId ->
            LatencyResultParcel(nodeId, -1, false)
        }
        for (result in results) {
            binder.emitLatency(result.nodeId, result.rttMs, result.ok)
        }
        return results
    }

    fun pushCurrentStatus() {
        binder.emitStage(
            stage,
            activeConfig?.nodeId,
            activeConfig?.country,
            activeConfig?.protocol,
            coreForStage(),
            sinceMs,
        )
    }

    fun currentStatus(): VpnStatusParcel =
        VpnStatusParcel(
            stage = stage,
            nodeId = activeConfig?.nodeId,
            country = activeConfig?.country,
            protocol = activeConfig?.protocol,
            core = coreForStage(),
            sinceEpochMs = sinceMs,
            alwaysOn = systemAlwaysOn(),
            lockdown = systemLockdown(),
        )

    fun setKillSwitchFlag(killSwitch: Boolean) {
        this.killSwitch = killSwitch
    }

    /**
     * MODE_OFF maps to SplitState.OFF, and any other mode keeps the package list. With an active
     * config, a forced reconnect rebuilds the TUN through currentSplit; without one, the setting
     * waits for the next establish.
     */
    fun applySplitTunnelRuntime(mode: Int, packages: List<String>) {
        splitOverride =
            if (mode == SplitState.MODE_OFF) {
                SplitState.OFF
            } else {
                SplitState(mode, packages)
            }
        val config = activeConfig ?: return
        supervisor.connect(config, force = true)
    }

    fun onUiBound(bound: Boolean) {
        if (!this::supervisor.isInitialized) return
        supervisor.setUiBound(bound)
    }

    private fun applyFrom(config: TunnelConfigParcel) {
        activeConfig = config
        // The config's kill-switch value replaces any earlier setKillSwitchFlag value.
        killSwitch = config.killSwitch
    }

    // -1 means no core is reported for the current stage.
    private fun coreForStage(): Int =
        when (stage) {
            STAGE_CONNECTING, STAGE_CONNECTED, STAGE_RECONNECTING ->
                activeConfig?.core ?: -1

            else -> -1
        }

    /**
     * The new descriptor is stored before the old one is closed, and the old one is left open if
     * TunManager hands back the same object.
     */
    fun establishTunFromOptions(options: TunOptions): ParcelFileDescriptor {
        val previous = tun
        val fd = TunManager.establish(this, options, currentSplit(), SingBoxCore.selfInTun())
        tun = fd
        if (previous != fd) runCatching { previous?.close() }
        return fd
    }

    private fun currentSplit(): SplitState =
        splitOverride ?: activeConfig?.let { SplitState(it.splitMode, it.splitPackages) } ?: SplitState.OFF

    private fun stageText(stage: Int): String = when (stage) {
        STAGE_PREPARING, STAGE_CONNECTING -> "Подключаемся…"
        STAGE_CONNECTED -> activeConfig?.let {
            "Защищено · ${it.country} · ${it.protocol}"
        } ?: "Защищено"
        STAGE_RECONNECTING -> "Переподключение…"
        STAGE_STOPPING -> "Останавливаем…"
        STAGE_ERROR -> {
            // With the kill switch on, the error text says internet is closed instead of showing
            // the generic error.
            if (killSwitch) {
                "Берлога не поднялась · интернет закрыт"
            } else {
                "Ошибка подключения"
            }
        }
        else -> "Ожидание"
    }

    private fun systemAlwaysOn(): Boolean =
        runCatching { isAlwaysOn }.getOrDefault(false)

    private fun systemLockdown(): Boolean =
        runCatching { isLockdownEnabled }.getOrDefault(false)

    private fun connectFromCacheIfIdle() {
        if (supervisor.currentConfig() != null) return
        val config = ConfigCache.load(applicationContext)
        // With nothing cached, the notification just shows the idle text and the service stays up.
        if (config == null) {
            foreground.update(stageText(STAGE_IDLE))
            return
        }
        Log.i(TAG, "холодный старт из кэша: node=${config.nodeId}")
        applyFrom(config)
        supervisor.connect(config)
    }

    private fun heartbeat() {
        // Re-armed first, because the alarm is one-shot and the chain must go on whatever the
        // branches below decide.
        armHeartbeat()
        // With no tunnel and no cache there is nothing to restore, so the alarm is cancelled and
        // the service stops; with a cached config, it reconnects under the resume wake lock.
        if (supervisor.currentConfig() == null) {
            if (!ConfigCache.exists(applicationContext)) {
                cancelHeartbeat()
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }
            BackgroundJournal.add(applicationContext, "будильник: туннеля не было, поднимаем сами")
            holdWakeLock()
            connectFromCacheIfIdle()
            return
        }
        // A healthy core needs nothing. Otherwise wakeUp runs under a short-lived lock, and a true
        // result counts as a successful reset; otherwise a full revive is tried, subject to the
        // cooldown.
        if (supervisor.healthy()) return
        var reset = false
        withWakeLock {
            reset = supervisor.wakeUp()
        }
        if (reset) {
            BackgroundJournal.add(applicationContext, "будильник: линия молчала, сбросили соединения")
            return
        }
        reviveIfBroken("будильник: ядро молчало")
    }

    private fun heartbeatIntent(): android.app.PendingIntent {
        val intent = Intent(this, BerlogaVpnService::class.java).apply {
            action = ACTION_HEARTBEAT
        }
        // The fixed request code and identical intent let cancelHeartbeat match the armed alarm,
        // and FLAG_UPDATE_CURRENT reuses the same PendingIntent rather than creating another.
        return android.app.PendingIntent.getForegroundService(
            this,
            3,
            intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun armHeartbeat() {
        val am = getSystemService(AlarmManager::class.java) ?: return
        runCatching {
            // An elapsed-realtime wakeup alarm allowed while the device is idle, firing once
            // HEARTBEAT_MS from now.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEARTBEAT_MS,
                heartbeatIntent(),
            )
        }
    }

    private fun cancelHeartbeat() {
        val am = getSystemService(AlarmManager::class.java) ?: return
        runCatching { am.cancel(heartbeatIntent()) }
    }

    private fun onNetworkChange(name: String, up: Boolean) {
        supervisor.setNetworkUp(up)
        binder.emitNetworkChange(name, up)
        // Losing the network is only reported; a returning network revives the tunnel only from
        // the error stage.
        if (!up) return
        if (stage == STAGE_ERROR) {
            reviveIfBroken("сеть вернулась")
        }
    }

    internal fun healAfterSleep() {
        // Runs only while connected or reconnecting, since other stages have no live connections
        // to refresh.
        if (stage != STAGE_CONNECTED && stage != STAGE_RECONNECTING) return
        withWakeLock {
            val alive = supervisor.wakeUp()
            BackgroundJournal.add(
                applicationContext,
                if (alive) "после сна обновили соединения" else "после сна ядро не ответило",
            )
        }
    }

    private fun onScreenOn() {
        if (stage == STAGE_ERROR) {
            reviveIfBroken("экран включился")
        }
    }

    /**
     * Returns true only when a forced reconnect was issued. That needs a supervisor config, an
     * unhealthy core and an elapsed cooldown. For example, after a revive at 100,000 ms, a call at
     * 120,000 ms is refused (20,000 < 30,000) and one at 130,000 ms goes ahead.
     */
    private fun reviveIfBroken(reason: String): Boolean {
        val config = supervisor.currentConfig() ?: return false
        if (supervisor.healthy()) return false
        val now = SystemClock.elapsedRealtime()
        if (now - reviveAt < REVIVE_COOLDOWN_MS) return false
        reviveAt = now
        BackgroundJournal.add(applicationContext, "$reason: поднимаем туннель заново")
        holdWakeLock()
        supervisor.connect(config, force = true)
        return true
    }

    private fun holdWakeLock() {
        val pm = getSystemService(PowerManager::class.java) ?: return
        // Created lazily and not reference-counted, so repeated acquires restart the timeout
        // instead of stacking; if creation fails, the method returns without any lock.
        val lock = resumeLock ?: run {
            runCatching {
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "berloga:resume")
                    .apply { setReferenceCounted(false) }
            }.getOrNull()?.also { resumeLock = it } ?: return
        }
        runCatching { lock.acquire(WAKE_LOCK_MS) }
    }

    private fun releaseResumeLock() {
        runCatching {
            val lock = resumeLock
            if (lock != null && lock.isHeld) lock.release()
        }
        // The field is cleared even when release threw, so the next holdWakeLock creates a fresh
        // lock.
        resumeLock = null
    }

    /**
     * Cancels the alarm and releases locks and watchers before marking a clean stop, then closes
     * the descriptor, drops the config and split override, removes the notification and stops the
     * service.
     */
    private fun onStoppedCleanup() {
        cancelHeartbeat()
        releaseResumeLock()
        runCatching { deviceState.stop() }
        BackgroundJournal.markCleanStop(applicationContext)
        runCatching { networkMonitor.stop() }
        runCatching { tun?.close() }
        tun = null
        activeConfig = null
        splitOverride = null
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Each call makes its own lock that times out after WAKE_LOCK_MS and is released in finally,
     * even if the block throws. Without a PowerManager, the block runs unlocked.
     */
    private fun <T> withWakeLock(block: () -> T): T {
        val pm = getSystemService(PowerManager::class.java)
        val lock = runCatching {
            pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "berloga:heal")
        }.getOrNull()
        runCatching { lock?.acquire(WAKE_LOCK_MS) }
        try {
            return block()
        } finally {
            runCatching { if (lock != null && lock.isHeld) lock.release() }
        }
    }

    companion object {
        private const val TAG = "BerlogaVpnService"
        /**
         * Fifteen minutes, that is 900,000 ms.
         */
        private const val HEARTBEAT_MS: Long = 15 * 60 * 1000L
        private const val WAKE_LOCK_MS: Long = 30_000L

        private const val REVIVE_COOLDOWN_MS: Long = 30_000L
        private const val ACTION_HEARTBEAT = "com.bellavia.app.vpn.HEARTBEAT"
        const val ACTION_START = "com.bellavia.app.vpn.START"
        const val ACTION_STOP = "com.bellavia.app.vpn.STOP"
    }
}
