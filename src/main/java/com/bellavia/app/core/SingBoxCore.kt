/*
 * Runs a sing-box core through libbox and watches its traffic for a stall where data goes up but
 * nothing comes back. start sets up libbox once, launches a CommandServer with the config, and
 * retries on the gvisor stack if a system or mixed stack fails. After a successful launch it
 * connects a status CommandClient, whose samples go through onStatus into the one-way detector and
 * then to onTraffic. isHealthy and oneWaySuspected read the detector's state, and resetNetwork,
 * setNetworkUp and stop clear it. setFastStatus swaps the client for one with a different sampling
 * interval.
 */
package com.bellavia.app.core

import android.content.Context
import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxCore(
    private val context: Context,
    private val platform: PlatformInterface,
    private val onTraffic: (up: Long, down: Long, uplink: Long, downlink: Long) -> Unit
) {
    /**
     * Set only after a launch fully succeeds, and cleared by stop.
     */
    private var commandServer: CommandServer? = null
    private var statusClient: CommandClient? = null
    @Volatile private var lastUp: Long = 0L
    @Volatile private var lastDown: Long = 0L
    /**
     * While true, the next status sample only records a baseline and is not compared.
     */
    @Volatile private var resync: Boolean = true
    /**
     * While false, every sample takes the baseline branch in onStatus, so no one-way time is
     * recorded.
     */
    @Volatile private var netUp: Boolean = true

    /**
     * Wall-clock millis when the one-way pattern was first seen; 0 means no suspicion.
     */
    @Volatile private var oneWaySince: Long = 0L

    /**
     * Read only when a status client is created, so changing it requires a reconnect.
     */
    @Volatile private var fastStatus: Boolean = true

    @Volatile
    var running: Boolean = false
        private set

    fun start(configJson: String, memLimitBytes: Long = 0L) {
        if (running) return
        ensureSetup(context, memLimitBytes)
        try {
            launch(configJson)
        } catch (e: Throwable) {
            // system/mixed не поднялся — повтор на userspace-стеке gvisor.
            val safe = STACK_RE.replace(configJson, "\"stack\": \"gvisor\"")
            // No system or mixed stack to rewrite (e.g. the config already says gvisor), so a
            // retry would be identical and the original error is rethrown.
            if (safe == configJson) throw e
            Log.w(TAG, "start failed (${e.message}); повтор на gvisor")
            // A failure here propagates to the caller, and running stays false.
            launch(safe)
        }
        Log.i(TAG, "sing-box started via CommandServer (owns TUN)")
    }

    /** Стартует параметры сервиса; собирает CommandServer под [configJson]. Кидает при сбое. */
    private fun launch(configJson: String) {
        // Set before the core starts, so selfInTun reflects the attempt in progress; on fallback
        // it becomes "gvisor".
        launchingStack = stackOf(configJson)
        val s = Libbox.newCommandServer(ServerHandler, platform)
        try {
            s.start()
            s.startOrReloadService(configJson, OverrideOptions())
            dropConfigSnapshot(context) // вычищаем снапшот конфига
        } catch (e: Throwable) {
            // Не оставлять полуживой CommandServer/TUN.
            runCatching { s.closeService() }
            runCatching { s.close() }
            throw e
        }
        // These fields change only after start and reload succeed, so a failed launch leaves the
        // previous state untouched.
        commandServer = s
        running = true
        ActiveStack.write(context, stackOf(configJson)) // пишем ПОСЛЕ успешного запуска
        resetHealth()
        // A failed status client is only logged, and start still counts as successful.
        startStatusClient()
    }

    /**
     * up and down are cumulative totals, so deltas come from the last stored totals. Example:
     * lastUp 100000, up 120000 gives dUp 20000. With dDown 0, that is at least 16384 and below
     * 196608, so the suspicion clock starts. Any download growth, or an upload of 196608 or more,
     * clears it. Small uploads with no download leave it as it is.
     */
    internal fun onStatus(up: Long, down: Long, uplink: Long, downlink: Long) {
        if (!resync && netUp) {
            val dUp = up - lastUp
            val dDown = down - lastDown
            lastUp = up; lastDown = down
            if (dDown <= 0L && dUp < BULK_BYTES) {
                if (dUp >= ONE_WAY_BYTES && oneWaySince == 0L) {
                    oneWaySince = System.currentTimeMillis()
                    // Switches to 1-second sampling while a stall is suspected; this runs on the
                    // client's own callback thread, which setFastStatus allows for.
                    if (!fastStatus) setFastStatus(true)
                }
            } else {
                oneWaySince = 0L
            }
        } else {
            // Первый коллбэк после старта/сброса — только база (дельта была бы накоплено-всего,
            // не приращение). Дальше сравниваем.
            resync = false
            lastUp = up; lastDown = down
        }
        // Forwarded on every sample, including baseline-only ones.
        onTraffic(up, down, uplink, downlink)
    }

    private fun resetHealth() {
        resync = true
        oneWaySince = 0L
    }

    private fun startStatusClient() {
        try {
            val opts = CommandClientOptions().apply {
                addCommand(1)
                // Interval in nanoseconds: 1 s when fast, 20 s otherwise.
                statusInterval = if (fastStatus) FAST_STATUS_NS else SLOW_STATUS_NS
            }
            val c = Libbox.newCommandClient(
                StatusHandler { up, down, uplink, downlink -> onStatus(up, down, uplink, downlink) },
                opts
            )
            // Stored only after connect succeeds, so a failed client leaves statusClient null.
            c.connect()
            statusClient = c
        } catch (e: Throwable) {
            Log.w(TAG, "status client: ${e.message}")
        }
    }

    /**
     * Healthy while there is no suspicion or it is under 45 s old. Example: a stall first seen 50
     * s ago returns false.
     */
    fun isHealthy(): Boolean {
        if (!running || commandServer == null) return false
        val since = oneWaySince
        return since == 0L || System.currentTimeMillis() - since < ONE_WAY_LIMIT_MS
    }

    fun oneWaySuspected(): Boolean = running && oneWaySince != 0L

    fun recordScreenState(screenOn: Boolean) {
        // Exceptions are swallowed, and nothing happens when no server exists.
        runCatching { commandServer?.recordScreenState(screenOn) }
    }

    /**
     * Returns false when there is no server or the call throws. On success, the next sample
     * becomes a fresh baseline.
     */
    fun resetNetwork(): Boolean {
        val s = commandServer ?: return false
        val done = runCatching { s.resetNetwork() }.isSuccess
        if (done) resetHealth()
        return done
    }

    fun setFastStatus(on: Boolean) {
        // Callers on the status callback thread and the service's thread swap the client under one
        // lock; the old client is disconnected outside it, since its callback thread may be waiting.
        val old = synchronized(this) {
            if (on == fastStatus) return
            fastStatus = on
            // When not running, only the flag changes, and the next launch's client picks it up.
            if (!running) return
            // Takes the current client and clears the field in one step, so only one caller
            // disconnects it.
            statusClient.also { statusClient = null }
        }
        // statusInterval зафиксирован при создании клиента — переподключаем с новым окном.
        runCatching { old?.disconnect() }
        // Re-checked under the lock because a concurrent caller may already have created a client.
        synchronized(this) { if (statusClient == null) startStatusClient() }
    }

    fun setNetworkUp(up: Boolean) {
        if (netUp == up) return
        netUp = up
        resetHealth()
    }

    /**
     * Client first, then service, then server; each step is wrapped so later cleanup still runs
     * even if one throws.
     */
    fun stop() {
        runCatching { statusClient?.disconnect() }
        statusClient = null
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        running = false
        // Cleared even if the core was never running.
        ActiveStack.clear(context)
        resetHealth()
    }

    /**
     * Stateless no-op handler; connectSSHAgent reports -1.
     */
    object ServerHandler : CommandServerHandler {
        override fun serviceStop() {}
        override fun serviceReload() {}
        override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
        override fun setSystemProxyEnabled(isEnabled: Boolean) {}
        override fun writeDebugMessage(message: String?) {}
        override fun triggerNativeCrash() {}
        override fun connectSSHAgent(): Int = -1
    }

    /**
     * Forwards only status messages, passing totals first and then the current rates.
     */
    class StatusHandler(
        private val onTraffic: (up: Long, down: Long, uplink: Long, downlink: Long) -> Unit
    ) : CommandClientHandler {
        override fun connected() {}
        override fun disconnected(message: String?) {}
        override fun setDefaultLogLevel(level: Int) {}
        override fun clearLogs() {}
        override fun writeLogs(messageList: LogIterator?) {}
        override fun writeStatus(message: StatusMessage) {
            onTraffic(
                message.uplinkTotal, message.downlinkTotal, message.uplink, message.downlink
            )
        }
        override fun writeOutbounds(outbounds: OutboundGroupItemIterator?) {}
        override fun writeGroups(groups: OutboundGroupIterator?) {}
        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
        override fun updateClashMode(newMode: String?) {}
        override fun writeConnectionEvents(events: ConnectionEvents?) {}
    }

    companion object {
        private const val TAG = "BerlogaSingBoxCore"
        /**
         * One-way suspicion older than this makes isHealthy return false.
         */
        private const val ONE_WAY_LIMIT_MS = 45_000L
        /**
         * 16384 bytes: the smallest upload delta that can start the suspicion clock.
         */
        private const val ONE_WAY_BYTES = 16L * 1024L
        /**
         * 196608 bytes: an upload delta this large counts as real traffic and clears suspicion.
         */
        private const val BULK_BYTES = 192L * 1024L
        private const val FAST_STATUS_NS = 1_000_000_000L
        private const val SLOW_STATUS_NS = 20_000_000_000L

        // Однократный setup libbox; при сбое флаг сбрасывается, чтобы можно было повторить.
        private val setupDone = AtomicBoolean(false)

        // Подкаталоги filesDir с записями libbox об OOM, сбоях и расходе питания; чистятся при setup.
        private val OOM_DIRS = listOf("oom_draft", "oom_reports", "crash_reports", "power_draft")

        /**
         * Deletes each directory that exists, and logs a failure without throwing.
         */
        private fun purgeOomRecords(context: Context) {
            for (sub in OOM_DIRS) {
                val d = File(context.filesDir, sub)
                if (!d.exists()) continue
                runCatching { d.deleteRecursively() }
                    .onSuccess { Log.i(TAG, "стёрли записи стража памяти: $sub") }
                    .onFailure { Log.w(TAG, "не стёрлись записи стража памяти $sub: ${it.message}") }
            }
        }

        /** `stack` из конфига sing-box: "system" / "mixed" / "gvisor" / ... */
        private fun stackOf(cfg: String): String = STACK_VALUE.find(cfg)?.groupValues?.getOrNull(1) ?: ""

        /**
         * Matches only mixed or system, so start rewrites just those to gvisor.
         */
        private val STACK_RE = Regex("\"stack\"\\s*:\\s*\"(mixed|system)\"")
        /**
         * Only the first "stack" key in the text is read, and stackOf returns "" when there is
         * none.
         */
        private val STACK_VALUE = Regex("\"stack\"\\s*:\\s*\"([a-z]+)\"")

        // Стек текущего запуска: пишется в launch() ДО старта ядра.
        @Volatile private var launchingStack: String = ""

        // Мы сами внутри TUN (system/mixed).
        fun selfInTun(): Boolean = launchingStack == "system" || launchingStack == "mixed"

        /**
         * A missing file or a delete error is ignored.
         */
        fun dropConfigSnapshot(context: Context) {
            runCatching { File(context.filesDir, CONFIG_SNAPSHOT).delete() }
        }
        private const val CONFIG_SNAPSHOT = "configuration.json"

        fun ensureSetup(context: Context, memLimitBytes: Long = 0L) {
            // Only the caller that flips the flag from false to true runs setup; every later call
            // returns at once.
            if (!setupDone.compareAndSet(false, true)) return
            purgeOomRecords(context)
            dropConfigSnapshot(context)
            try {
                val options = SetupOptions().apply {
                    this.basePath = context.filesDir.absolutePath
                    this.workingPath = context.filesDir.absolutePath
                    this.tempPath = context.cacheDir.absolutePath
                    // Кольцо логов ядра в памяти с потолком.
                    this.logMaxLines = 300L
                    // Страж памяти и отчёты о питании выключены.
                    this.oomKillerEnabled = false
                    this.powerReportEnabled = false
                }
                Libbox.setup(options)
            } catch (e: Throwable) {
                // Resetting the flag lets the next start retry setup before the error is rethrown.
                setupDone.set(false)
                Log.e(TAG, "Libbox.setup failed: ${e.message}")
                throw e
            }
        }
    }
}
