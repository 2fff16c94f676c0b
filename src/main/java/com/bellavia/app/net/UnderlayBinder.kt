package com.bellavia.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bellavia.app.core.ActiveStack

/**
 * Binds the **главный процесс** ([ConnectivityManager.bindProcessToNetwork])
 * to the best non-VPN Internet network while the active stack is "system" or
 * "mixed", and releases the binding otherwise.
 */
object UnderlayBinder {

    private val lock = Any()
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Network callbacks are delivered on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private const val TAG = "BerlogaUnderlay"

    /** Bind while [enabled] with a "system" or "mixed" stack, unbind otherwise; idempotent. */
    fun update(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        val mode = if (enabled) {
            ActiveStack.read(app)
        } else {
            ""
        }
        // When disabled the mode is empty, so this always unbinds.
        val local = mode == "system" || mode == "mixed"
        if (local) start(app) else stop(app)
    }

    /** Binds the process to [network], or unbinds it when null, and logs the outcome. */
    internal fun bind(cm: ConnectivityManager, network: Network?) {
        // Passing null clears the binding; a throw is logged as ok=false.
        val ok = runCatching { cm.bindProcessToNetwork(network) }
        val verdict = when {
            network != null -> "привязан к обычной сети"
            else -> "привязка снята"
        }
        Log.i(TAG, "главный процесс: $verdict (ok=${ok.getOrDefault(false)})")
    }

    private fun start(context: Context): Unit = synchronized(lock) {
        // Repeat calls keep the existing subscription.
        if (callback != null) return@synchronized // already subscribed
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@synchronized
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                bind(cm, network)
            }

            override fun onLost(network: Network) {
                // Only drop the binding when the lost network is the bound one.
                if (cm.boundNetworkForProcess == network) bind(cm, null)
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val subscribed = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cm.registerBestMatchingNetworkCallback(req, cb, handler)
            } else {
                cm.requestNetwork(req, cb, handler)
            }
        }
        // The callback is kept only on success, so a later update retries the subscription.
        if (subscribed.isSuccess) {
            callback = cb
        } else {
            Log.w(TAG, "не удалось подписаться на обычную сеть: ${subscribed.exceptionOrNull()?.message}")
        }
    }

    private fun stop(context: Context) = synchronized(lock) {
        // With no subscription there is nothing to undo, and an existing binding is left as it is.
        val cb = callback ?: return@synchronized
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@synchronized
        runCatching { cm.unregisterNetworkCallback(cb) }
        // Cleared even if unregistering threw, so the next start subscribes again; the binding is
        // cleared only after unsubscribing.
        callback = null
        bind(cm, null)
    }
}
