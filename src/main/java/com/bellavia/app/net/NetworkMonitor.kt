/*
 * Tracks the best non-VPN Internet network through a ConnectivityManager callback and pushes its
 * interface to a libbox listener, sets it as the VPN's underlying network, and reports transport
 * class and reachability to onNetworkChange. Every callback funnels into update or onLost, which
 * share current, lastIface and lastTransport so that repeated events cause no duplicate pushes.
 * start stores the listener and registers the callback once; stop unregisters it and clears the
 * tracked state, so a later start begins fresh.
 */
package com.bellavia.app.net

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Picks the best non-VPN "real" network (WiFi / cellular / etc.), feeds its
 * interface to sing-box via updateDefaultInterface and sets it as the VPN's
 * underlying network.
 */
class NetworkMonitor(
    private val service: VpnService,
    /** Called on network change with (transport class, reachable). */
    private val onNetworkChange: (String, Boolean) -> Unit,
) {
    private val cm = service.getSystemService(ConnectivityManager::class.java)
    /**
     * Callbacks are delivered on the main looper, so update and onLost never run concurrently with
     * each other.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var listener: InterfaceUpdateListener? = null

    private var registered = false
    @Volatile private var current: Network? = null
    @Volatile private var lastTransport: String = "other"
    /** Last interface (name, index, metered) we fed to sing-box — gate updates so we don't spam the core. */
    @Volatile private var lastIface: Triple<String, Int, Boolean>? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) =
            update(network, cm.getNetworkCapabilities(network), cm.getLinkProperties(network))

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            update(network, caps, cm.getLinkProperties(network))

        override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) =
            update(network, cm.getNetworkCapabilities(network), props)

        override fun onLost(network: Network) {
            // Losing a network other than the tracked one is ignored; if nothing is tracked yet,
            // any loss is reported as unreachable.
            if (current != null && network != current) return
            current = null
            // Clearing lastIface makes the next update resend its interface even if it matches the
            // one before the loss.
            lastIface = null
            runCatching { listener?.updateDefaultInterface("", -1, false, false) }
            onNetworkChange(lastTransport, false)
        }
    }

    private fun transportOf(c: NetworkCapabilities?): String = when {
        c == null -> "other"
        // Checks run in order, so a network with both Wi-Fi and cellular transports reports
        // "wifi".
        c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"   // our own tun shouldn't surface (filtered)
        else -> "other"
    }

    private fun update(network: Network, caps: NetworkCapabilities?, lp: LinkProperties?) {
        val transport = transportOf(caps)
        // Computed before current is overwritten; otherwise every call would look unchanged.
        val changedNet = network != current
        current = network
        val ifName = lp?.interfaceName.orEmpty()
        // Prefer the kernel ifindex; fall back to a NetworkInterface lookup.
        val ifIndex = lp?.interfaceName?.let { name ->
            runCatching { Os.if_nametoindex(name) }.getOrNull()?.takeIf { it > 0 }
                ?: runCatching { NetworkInterface.getByName(name)?.index ?: -1 }.getOrDefault(-1)
        } ?: -1
        // Null capabilities count as unmetered; only known capabilities lacking NOT_METERED mark
        // the link expensive.
        val expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // For example, a capability change that still yields ("wlan0", 30, false) equals lastIface
        // and sends nothing to the core.
        val next = Triple(ifName, ifIndex, expensive)
        // Feed sing-box only on a real interface change.
        if (next != lastIface) {
            lastIface = next
            runCatching { listener?.updateDefaultInterface(ifName, ifIndex, expensive, false) }
                .onFailure { Log.w(TAG, "updateDefaultInterface: ${it.message}") }
        }

        // Re-root the VPN onto the new underlying network.
        if (changedNet) {
            runCatching { service.setUnderlyingNetworks(arrayOf(network)) }
        }
        // A transport change on the same network, such as capabilities turning null and yielding
        // "other", still notifies.
        if (changedNet || transport != lastTransport) {
            lastTransport = transport
            onNetworkChange(transport, true)
        }
    }

    fun start(listener: InterfaceUpdateListener) {
        this.listener = listener
        // A repeated start only replaces the listener; the callback stays registered.
        if (registered) return
        runCatching {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // API 31+: track the best-matching non-VPN network; older
            // releases fall back to requestNetwork().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cm.registerBestMatchingNetworkCallback(req, callback, handler)
            } else {
            cm.requestNetwork(req, callback, handler)
            }
            // Reached only when registration did not throw, so a failed start can be retried.
            registered = true
        }.onFailure { Log.w(TAG, "network callback (non-VPN): ${it.message}") }
    }

    fun stop() {
        if (registered) {
            runCatching { cm.unregisterNetworkCallback(callback) }
            registered = false
        }
        // lastTransport is kept, but current is cleared, so the first update after a restart
        // always counts as a network change.
        listener = null
        current = null
        lastIface = null
    }

    private companion object {
        const val TAG = "BerlogaNetMonitor"
    }
}
