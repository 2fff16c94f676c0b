/*
 * Exposes the VPN service to bound clients over AIDL. Incoming calls are forwarded directly to
 * BerlogaVpnService, while the emit methods push events to every registered IVpnCallback through
 * one locked broadcast helper. Registering, unregistering, and any broadcast that finds no
 * recipients each tell the service whether a UI is still attached.
 */
package com.bellavia.app.ipc

import android.os.RemoteCallbackList
import com.bellavia.app.vpn.BerlogaVpnService

/** AIDL-сервер поверх фонового сервиса. Зовёт только методы BerlogaVpnService. */
class VpnControlBinder(private val service: BerlogaVpnService) : IVpnControl.Stub() {

    /**
     * RemoteCallbackList drops callbacks whose client process has died.
     */
    private val callbacks = RemoteCallbackList<IVpnCallback>()

    // Рассылка всем зарегистрированным коллбэкам под synchronized(callbacks).
    // Исключения по конкретному коллбэку (умерший процесс UI) ловим runCatching.
    private inline fun broadcast(action: (IVpnCallback) -> Unit) {
        val n: Int
        // RemoteCallbackList allows only one broadcast at a time, so the lock keeps emits from
        // different threads from overlapping. finishBroadcast in finally must follow every
        // beginBroadcast, even when an action throws.
        synchronized(callbacks) {
            n = callbacks.beginBroadcast()
            try {
                for (i in 0 until n) runCatching { action(callbacks.getBroadcastItem(i)) }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        // Ни одного адресата — UI считается отвязанным.
        if (n == 0) service.onUiBound(false)
    }

    // Сообщает сервису, остались ли привязанные UI-клиенты.
    private fun notifyBound() {
        val more = synchronized(callbacks) { callbacks.registeredCallbackCount > 0 }
        service.onUiBound(more)
    }

    override fun registerCallback(cb: IVpnCallback) {
        callbacks.register(cb)
        // This is reported even when register returns false for a duplicate callback.
        service.onUiBound(true)        // UI привязан
        service.pushCurrentStatus()    // только что подключившийся клиент сразу получит текущее состояние
    }

    override fun unregisterCallback(cb: IVpnCallback) {
        callbacks.unregister(cb)
        notifyBound()
    }

    override fun getStatus(): VpnStatusParcel = service.currentStatus()

    override fun start(config: TunnelConfigParcel) = service.requestStart(config)

    override fun stop() = service.requestStop()

    override fun switchNode(config: TunnelConfigParcel) = service.requestSwitch(config)

    override fun applySplitTunnel(mode: Int, packages: List<String>) =
        service.applySplitTunnelRuntime(mode, packages)

    override fun setKillSwitch(enabled: Boolean) = service.setKillSwitchFlag(enabled)

    /**
     * Copies the service's result into a List for the AIDL return value.
     */
    override fun urlTest(nodeIds: List<String>): List<LatencyResultParcel> =
        service.urlTest(nodeIds).toList()

    fun emitLatency(nodeId: String, rttMs: Int, ok: Boolean) {
        broadcast { it.onLatency(nodeId, rttMs, ok) }
    }

    fun emitError(code: String, message: String, retryable: Boolean) {
        broadcast { it.onError(code, message, retryable) }
    }

    fun emitNetworkChange(network: String, connected: Boolean) {
        broadcast { it.onNetworkChange(network, connected) }
    }

    // Системный отзыв VPN — уведомляем клиентов.
    fun emitRevoked() {
        broadcast { it.onRevoked() }
    }

    // Шаг фонового подъёма туннеля -> экран подключения.
    fun emitStage(stage: Int, nodeId: String?, country: String?, protocol: String?, core: Int, sinceEpochMs: Long) {
        broadcast { it.onStage(stage, nodeId, country, protocol, core, sinceEpochMs) }
    }

    fun emitTraffic(up: Long, down: Long, upSpeed: Long, downSpeed: Long) {
        broadcast { it.onTraffic(up, down, upSpeed, downSpeed) }
    }

    /**
     * After kill, the list unregisters all callbacks and register no longer accepts new ones.
     */
    fun kill() = callbacks.kill()
}
