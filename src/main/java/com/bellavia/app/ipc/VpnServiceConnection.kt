package com.bellavia.app.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.bellavia.app.vpn.BerlogaVpnService

/**
 * Single bind to [BerlogaVpnService].
 *
 * Operations issued through [run] before the binder attaches are queued and
 * fired once it connects. [onConnectedExtra] and [onDisconnectedExtra] are
 * invoked after the service connects or disconnects.
 */
class VpnServiceConnection(
    private val appContext: Context,
    private val callback: IVpnCallback,
    private val onConnectedExtra: () -> Unit = {},
    private val onDisconnectedExtra: () -> Unit = {},
) : ServiceConnection {

    // Volatile so tryRun can read it without taking the lock.
    @Volatile
    var control: IVpnControl? = null
        private set

    private val pending = ArrayDeque<(IVpnControl) -> Unit>()
    private var bound = false

    /**
     * Issue a fresh bind if we don't already have one.
     */
    @Synchronized
    fun bind(autoCreate: Boolean) {
        // Skips only when bound and connected. After a disconnect, bound stays true but control is
        // null, so bindService is issued again.
        if (bound && control != null) return
        val intent = Intent(appContext, BerlogaVpnService::class.java)
        val flags = if (autoCreate) Context.BIND_AUTO_CREATE else 0
        // If bindService fails or throws, bound stays false and queued ops stay in pending.
        bound = runCatching { appContext.bindService(intent, this, flags) }.getOrDefault(false)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val ctrl = IVpnControl.Stub.asInterface(service)
        val toDrain: List<(IVpnControl) -> Unit>
        synchronized(this) {
            control = ctrl
            bound = true
            runCatching { ctrl.registerCallback(callback) }
            // Ops are copied and cleared under the lock but run outside it, so an op that blocks
            // on the binder doesn't hold the monitor.
            toDrain = ArrayList(pending).also { pending.clear() }
        }
        // A failing op is swallowed so the remaining ops still run.
        for (op in toDrain) runCatching { op(ctrl) }
        onConnectedExtra()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // bound is left true so a later unbind still calls unbindService.
        synchronized(this) { control = null }
        onDisconnectedExtra()
    }

    /**
     * Run [op] against the bound service. If we're not yet bound, queue [op]
     * and trigger a bind so it runs as soon as the binder connects.
     */
    @Synchronized
    fun run(autoCreate: Boolean = true, op: (IVpnControl) -> Unit) {
        val ctrl = control
        if (ctrl != null) {
            runCatching { op(ctrl) }
            return
        }
        pending.addLast(op)
        bind(autoCreate)
    }

    /** Best-effort fire-and-forget; never queues. */
    fun tryRun(op: (IVpnControl) -> Unit): Boolean {
        val ctrl = control ?: return false
        return runCatching { op(ctrl) }.isSuccess
    }

    @Synchronized
    fun unbind() {
        if (!bound) return
        runCatching { control?.unregisterCallback(callback) }
        runCatching { appContext.unbindService(this) }
        bound = false
        control = null
        // Queued ops are dropped here and never run.
        pending.clear()
    }
}
