package com.bellavia.app.core

import android.util.Log

import com.bellavia.app.net.NetworkMonitor
import com.bellavia.app.vpn.BerlogaVpnService

/**
 * Единый фасад ядра sing-box для [BerlogaVpnService].
 */
class CoreBridge(
    private val service: BerlogaVpnService,
    networkMonitor: NetworkMonitor,
    onTraffic: (Long, Long, Long, Long) -> Unit,
) {
    private val platform = BoxPlatformInterface(service, networkMonitor)
    private val singBox = SingBoxCore(service, platform, onTraffic)

    /**
     * The value is read on each start, so a change only applies on the next start or restart.
     */
    var memLimitBytes: Long = 0L

    fun start(singBoxConfigJson: String, xrayConfigJson: String?) {
        // В сборке только sing-box: конфиг Xray означает, что узлу нужно отсутствующее ядро.
        if (xrayConfigJson != null) throw IllegalStateException("узлу нужно ядро Xray, а в этой сборке его нет")
        singBox.start(singBoxConfigJson, memLimitBytes)
    }

    fun stop() = singBox.stop()

    /** Жив ли sing-box. */
    fun isHealthy(): Boolean = singBox.isHealthy()

    /**
     * Перепроверяет ядро. Если sing-box жив — TUN не трогаем. Если упал —
     * поднимает заново (переоткрывая TUN). Возвращает true, если ядро было живо,
     * и false, если его пришлось поднять заново.
     */
    fun restartFailed(singBoxConfigJson: String, xrayConfigJson: String?): Boolean {
        // A healthy core returns true at once and keeps the existing TUN.
        if (singBox.isHealthy()) return true
        Log.w(TAG, "sing-box down -> полный переподъём (TUN пересоздаётся)")
        // Stop comes first so the old instance and TUN are released. If start then throws, the
        // core stays stopped and the exception propagates.
        stop()
        start(singBoxConfigJson, xrayConfigJson)
        return false
    }

    // --- настройки тумблера / состояния сети (прокидываем в sing-box) ---
    fun setFastStatus(enabled: Boolean) = singBox.setFastStatus(enabled)

    fun setNetworkUp(up: Boolean) = singBox.setNetworkUp(up)

    fun onScreenState(on: Boolean) = singBox.recordScreenState(on)

    fun oneWaySuspected(): Boolean = singBox.oneWaySuspected()

    fun resetNetwork(): Boolean = singBox.resetNetwork()

    private companion object {
        const val TAG = "BerlogaCoreBridge"
    }
}
