/*
 * Supervises one native core bridge, which runs a tunnel from two configuration payloads. connect
 * and stop queue coroutines on the given scope and take turns on a mutex. connect reuses a healthy
 * bridge that already runs the same signature. Otherwise it starts the new config and, if that
 * fails, rolls back to the previous one or clears its state. After a successful start, a watchdog
 * coroutine polls health, tries one network reset, then restarts with a doubling pause. Screen, UI
 * and network flags are kept so that a bridge created later starts with them.
 */
package com.bellavia.app.vpn

import android.util.Log
import com.bellavia.app.core.CoreBridge
import com.bellavia.app.ipc.TunnelConfigParcel
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_CONNECTED
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_CONNECTING
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_ERROR
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_IDLE
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_RECONNECTING
import com.bellavia.app.ipc.VpnStatusParcel.Companion.STAGE_STOPPING
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoreSupervisor(
    private val scope: CoroutineScope,
    private val events: Events,
    private val bridgeFactory: () -> CoreBridge,
) {
    /**
     * connect and stop call these from coroutines that hold the mutex. The watchdog calls them
     * without it.
     */
    interface Events {
        fun onStage(stage: Int)
        fun onError(code: String, message: String, retryable: Boolean)

        /** Ядру сбросили соединения из-за подозрения на одностороннюю линию. */
        fun onReset()

        /** Новый узел не встал: возвращаемся на предыдущий. */
        fun onRollback(previous: TunnelConfigParcel)

        fun killSwitchOn(): Boolean
    }

    /**
     * Only connect and stop take this lock. The watchdog, the setters and wakeUp read and write
     * shared state without it.
     */
    private val mutex = Mutex()
    /**
     * Kept across connects. Only stop, or a failed start with the kill switch off, sets it back to
     * null.
     */
    private var bridge: CoreBridge? = null
    private var activeConfig: TunnelConfigParcel? = null
    private var watchdog: Job? = null

    /**
     * Written by the setters even when no bridge exists, so connect can give a new bridge the
     * current values.
     */
    @Volatile private var screenOn = true
    @Volatile private var uiBound = false
    @Volatile private var networkUp = true

    fun currentConfig(): TunnelConfigParcel? = activeConfig
    fun healthy(): Boolean = bridge?.isHealthy() == true

    /** Быстрый статус включаем только пока UI реально виден. */
    private fun applyStatusRate() {
        runCatching { bridge?.setFastStatus(screenOn && uiBound) }
    }

    fun connect(config: TunnelConfigParcel, force: Boolean = false) {
        scope.launch {
            mutex.withLock {
                val previous = activeConfig
                val same = previous?.signature() == config.signature()
                val current = bridge
                val wasHealthy = current?.isHealthy() == true
                // Example: connect(A) while A is running and healthy only reports CONNECTED. The
                // bridge and watchdog are left untouched.
                if (!force && same && wasHealthy) {
                    events.onStage(STAGE_CONNECTED)
                    return@withLock
                }
                // Откат — только когда на живом подключении меняют узел и он не встал.
                val rollbackTo = previous.takeIf { wasHealthy && !same }
                // Cancelled before the old bridge stops, so the old watchdog cannot restart the
                // old config in the middle of the switch.
                watchdog?.cancel()
                watchdog = null
                // isHealthy is asked again here, so a bridge that is still healthy with the same
                // signature is stopped only when force is set.
                if (current != null && (force || !same || !current.isHealthy())) {
                    runCatching { current.stop() }
                }
                activeConfig = config
                events.onStage(STAGE_CONNECTING)
                // A stopped bridge is reused. A new one is created only when none is held, and it
                // gets the three flags before start.
                val b = bridge ?: bridgeFactory().also {
                    bridge = it
                    it.onScreenState(screenOn)
                    it.setFastStatus(screenOn && uiBound)
                    it.setNetworkUp(networkUp)
                }
                runCatching {
                    // If start throws, CONNECTED is not reported and no watchdog is started.
                    b.start(config.singBoxConfigJson, config.xrayConfigJson)
                    events.onStage(STAGE_CONNECTED)
                    startWatchdog(b)
                }
                    .onFailure { t ->
                        Log.e(TAG, "start ядер упал: ${t.message}", t)
                        // Освобождаем нативные ресурсы, которые успел поднять start().
                        runCatching { b.stop() }
                        onStartFailed(b, rollbackTo)
                    }
            }
        }
    }

    /**
     * Runs inside connect's lock. The rollback reuses the same bridge b that just failed and was
     * stopped.
     */
    private fun onStartFailed(b: CoreBridge, rollbackTo: TunnelConfigParcel?) {
        if (rollbackTo != null) {
            events.onRollback(rollbackTo)
            val ok = runCatching { b.start(rollbackTo.singBoxConfigJson, rollbackTo.xrayConfigJson) }
                .isSuccess
            if (ok) {
                // Restoring activeConfig makes the watchdog restart the rollback config, not the
                // one that failed.
                activeConfig = rollbackTo
                events.onError("switch_failed", MSG_SWITCH_FAILED, false)
                events.onStage(STAGE_CONNECTED)
                startWatchdog(b)
                return
            }
            runCatching { b.stop() }
        }
        // kill-switch включён → интернет закрыт, поэтому отдельное сообщение
        // с советом «выключить берлогу».
        if (events.killSwitchOn()) {
            events.onError("core_start_failed", MSG_START_FAILED_BLOCKED, false)
            events.onStage(STAGE_ERROR)
            return
        }
        // Dropping the bridge makes the next connect create a new one through bridgeFactory.
        bridge = null
        activeConfig = null
        events.onError("core_start_failed", MSG_START_FAILED, false)
        events.onStage(STAGE_IDLE)
    }

    fun setNetworkUp(up: Boolean) {
        networkUp = up
        runCatching { bridge?.setNetworkUp(up) }
    }

    fun setScreenOn(on: Boolean) {
        screenOn = on
        bridge?.onScreenState(on)
        applyStatusRate()
    }

    fun setUiBound(bound: Boolean) {
        uiBound = bound
        applyStatusRate()
    }

    /**
     * Пробуждение: просим ядро сбросить сеть.
     * Возвращает, удалось ли сбросить.
     */
    fun wakeUp(): Boolean {
        // Returns false when there is no bridge.
        val reset = bridge?.resetNetwork() == true
        applyStatusRate()
        return reset
    }

    /**
     * Периодически проверяет здоровье ядра. Сначала одно лёгкое
     * принудительное пробуждение, и только затем рестарт с нарастающей паузой.
     * Редкий интервал — только при выключенном экране, если нет подозрения
     * на одностороннюю линию.
     */
    private fun startWatchdog(b: CoreBridge) {
        watchdog = scope.launch {
            var backoffMs = MIN_BACKOFF_MS
            var wokenUpBeforeRestart = false
            while (isActive) {
                // Example: with the screen off and no one-way suspicion, checks run every 60 s.
                // Otherwise they run every 10 s.
                val slowMode = !screenOn && !b.oneWaySuspected()
                delay(if (slowMode) HEALTH_PERIOD_IDLE_MS else HEALTH_PERIOD_MS)
                ensureActive()
                if (b.isHealthy()) {
                    backoffMs = MIN_BACKOFF_MS
                    wokenUpBeforeRestart = false
                    continue
                }
                // With no config to restart, the watchdog ends.
                val lastConfig = activeConfig ?: return@launch
                // Перед рестартом — одна попытка сбросить соединения ядра.
                if (!wokenUpBeforeRestart && b.resetNetwork()) {
                    Log.w(TAG, "линия односторонняя -> сброс соединений ядра")
                    events.onReset()
                    wokenUpBeforeRestart = true
                    delay(RESET_GRACE_MS) // даём ядру время восстановиться после сброса
                    ensureActive()
                    // After a successful reset, the backoff and the flag are kept. The next
                    // healthy check clears them.
                    if (b.isHealthy()) continue
                } else {
                    wokenUpBeforeRestart = true
                }
                events.onStage(STAGE_RECONNECTING)
                Log.w(TAG, "ядро нездорово -> рестарт через ${backoffMs}мс")
                delay(backoffMs)
                ensureActive()
                // Успех — только по реальной проверке здоровья после рестарта.
                val recovered = runCatching {
                    b.restartFailed(lastConfig.singBoxConfigJson, lastConfig.xrayConfigJson)
                    b.isHealthy()
                }.getOrDefault(false)
                if (recovered) {
                    events.onStage(STAGE_CONNECTED)
                    backoffMs = MIN_BACKOFF_MS
                    wokenUpBeforeRestart = false
                } else {
                    // Example: repeated failures wait 1, 2, 4, 8, 16 s, then 30 s on every later
                    // round.
                    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                    events.onError("core_unhealthy", "core restart pending", true)
                }
            }
        }
    }

    /**
     * The returned Job lets a caller wait until teardown has finished under the lock.
     */
    fun stop(): Job {
        return scope.launch {
            mutex.withLock {
                events.onStage(STAGE_STOPPING)
                watchdog?.cancel()
                watchdog = null
                runCatching { bridge?.stop() }
                bridge = null
                activeConfig = null
                events.onStage(STAGE_IDLE)
            }
        }
    }

    private companion object {
        /**
         * The check periods, the reset grace and the backoff bounds are in milliseconds.
         */
        private const val TAG = "BerlogaCoreSupervisor"
        private const val HEALTH_PERIOD_MS = 10_000L
        private const val HEALTH_PERIOD_IDLE_MS = 60_000L
        private const val RESET_GRACE_MS = 7_000L
        private const val MIN_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val MSG_START_FAILED =
            "Не удалось подключиться к узлу. Попробуйте другой узел."
        private const val MSG_START_FAILED_BLOCKED =
            "Не удалось подключиться к узлу. Интернет закрыт kill-switch — " +
            "выберите другой узел или выключите берлогу."
        private const val MSG_SWITCH_FAILED =
            "Этот узел сейчас не принял подключение — остались на прежнем."
    }
}
