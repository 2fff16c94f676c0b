/*
 * Adapts the Android VPN service to the libbox platform callbacks that the sing-box core calls to
 * open the TUN, keep its own sockets out of the tunnel, watch the default network, list interfaces
 * and find which app owns a connection. TUN creation and socket protection go through the service,
 * and network monitoring is handed to NetworkMonitor. Interface listing copies
 * java.net.NetworkInterface data into libbox objects, returned through the single-pass iterators
 * StrIter and IfaceIter. The remaining callbacks return fixed values or throw
 * UnsupportedOperationException.
 */
package com.bellavia.app.core

import android.net.ConnectivityManager
import android.os.Process
import android.system.Os
import android.util.Log

import com.bellavia.app.net.NetworkMonitor
import com.bellavia.app.vpn.BerlogaVpnService

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import io.nekohasekai.libbox.NetworkInterface as BoxNetworkInterface

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * Ядро sing-box общается с Android через PlatformInterface libbox. Реализуем
 * TUN, protect сокетов, мониторинг сети, список интерфейсов и поиск владельца
 * соединения. Остальное — no-op/заглушки.
 */
internal class BoxPlatformInterface(
    private val service: BerlogaVpnService,
    private val networkMonitor: NetworkMonitor,
) : PlatformInterface {

    /**
     * Returns only the raw file descriptor of the interface the service builds from the core's
     * options, and the core reads and writes packets on that descriptor.
     */
    override fun openTun(options: TunOptions): Int =
        service.establishTunFromOptions(options).fd

    /**
     * Returning true routes the core's socket binding through autoDetectInterfaceControl below.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * Прикрепить сокет ядра sing-box к default-сети (минуя TUN). Без этого сокеты
     * sing-box идут по default-маршруту и петлят обратно в TUN.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        // A failed protect is only logged, so the core goes on using that socket.
        if (!service.protect(fd)) {
            Log.w(TAG, "protect(fd=$fd) failed — сокет sing-box может утечь в TUN")
        }
    }

    // Остальные возможности платформы не используются — заглушки.
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState = Libbox.newWIFIState("", "")
    override fun usePlatformBridge(): Boolean = false
    /**
     * This throws to match usePlatformBridge returning false.
     */
    override fun createBridge(options: BridgeOptions): BridgeSession {
        throw UnsupportedOperationException("platform bridge off")
    }
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun clearDNSCache() = Unit
    override fun sendNotification(notification: Notification) = Unit
    override fun cancelNotification(identifier: String, notificationId: Int) = Unit
    override fun registerMyInterface(name: String) = Unit

    /** Мониторинг default-интерфейса делегируем [NetworkMonitor]. */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor.start(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is not passed on, so closing just stops the monitor that start received.
        networkMonitor.stop()
    }

    /** Слепок сетевых интерфейсов системы: адреса, индексы, MTU и флаги. */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val out = ArrayList<BoxNetworkInterface>()
        // The outer runCatching means an exception while enumerating keeps whatever was collected
        // and logs it, and a null enumeration yields an empty iterator.
        runCatching {
            val en = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            // The per-interface runCatching drops only an interface whose reading throws and moves
            // on to the next.
            for (ni in en) runCatching {
                // Адреса с префиксом (192.168.1.5/24), zone срезаем (fe80::..%wlan0).
                val addrs = ArrayList<String>()
                for (ia in ni.interfaceAddresses) {
                    // Entries without an InetAddress are skipped, so fe80::1%wlan0 with prefix 64
                    // becomes "fe80::1/64".
                    val host = ia.address?.hostAddress?.substringBefore('%') ?: continue
                    addrs.add("$host/${ia.networkPrefixLength.toInt()}")
                }
                val item = BoxNetworkInterface().apply {
                    name = ni.name
                    // index = ОС-ный if_nametoindex, при неудаче — java-индекс.
                    index = (runCatching { Os.if_nametoindex(ni.name) }.getOrNull()?.takeIf { it > 0 }
                        ?: runCatching { ni.index }.getOrDefault(0))
                    // If the MTU read throws, 1500 is used.
                    mtu = runCatching { ni.mtu }.getOrDefault(1500)
                    addresses = StrIter(addrs)
                    // The flags form a bitmask, so an up interface with multicast gets 1 or 32 or
                    // 16 = 49.
                    var f = 0
                    if (ni.isUp) f = f or FLAG_UP or FLAG_RUNNING
                    if (ni.isLoopback) f = f or FLAG_LOOPBACK
                    if (ni.isPointToPoint) f = f or FLAG_P2P
                    if (ni.supportsMulticast()) f = f or FLAG_MULTICAST
                    flags = f
                }
                out.add(item)
            }
        }.onFailure { Log.w(TAG, "getInterfaces: ${it.message}") }
        Log.i(TAG, "getInterfaces -> ${out.joinToString { "${it.name}/${it.index}" }}")
        // IfaceIter's cursor is never reset, so the snapshot can be walked only once.
        return IfaceIter(out)
    }

    override fun usePlatformShell(): Boolean = false
    override fun checkPlatformShell() = Unit
    override fun lookupUser(username: String): PlatformUser {
        throw UnsupportedOperationException("shell not used")
    }
    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession {
        throw UnsupportedOperationException("shell not used")
    }
    override fun lookupSFTPServer(): String = ""
    override fun readSystemSSHHostKey(): String = ""
    override fun tailscaleHostname(): String = ""
    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit

    /** UID владельца соединения и пакеты этого UID. */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // Without a ConnectivityManager the lookup fails by throwing rather than by returning an
        // empty owner.
        val cm = service.getSystemService(ConnectivityManager::class.java)
            ?: throw UnsupportedOperationException("owner lookup: нет ConnectivityManager")
        // Android answers this query for the app that currently runs the VPN, matching the given
        // protocol and both socket addresses.
        val uid = cm.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
            InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort),
        )
        // The platform's invalid UID is returned when no owning connection is found.
        if (uid == Process.INVALID_UID)
            // A missing owner is reported to the core as an exception, not as a UID.
            throw UnsupportedOperationException("owner lookup: владелец не найден")
        return ConnectionOwner().apply {
            userId = uid
            // A shared UID can map to several packages, and a null result or an exception gives an
            // empty list.
            androidPackageNames = StrIter(
                runCatching { service.packageManager.getPackagesForUid(uid) }.getOrNull()
                    ?.asList()
                    ?: emptyList()
            )
        }
    }

    /**
     * StrIter is a forward-only cursor: len always reports the full size whatever the position,
     * and next past the end throws IndexOutOfBoundsException.
     */
    class StrIter(private val items: List<String>) : StringIterator {
        private var i = 0
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = i < items.size
        override fun next(): String = items[i++]
    }

    class IfaceIter(private val items: List<BoxNetworkInterface>) : NetworkInterfaceIterator {
        private var i = 0
        override fun hasNext(): Boolean = i < items.size
        override fun next(): BoxNetworkInterface = items[i++]
    }

    /**
     * These are distinct single-bit values, so getInterfaces can combine them with or.
     */
    private companion object {
        const val TAG = "BerlogaBoxPlatform"
        const val FLAG_UP = 1
        const val FLAG_BROADCAST = 2
        const val FLAG_LOOPBACK = 4
        const val FLAG_P2P = 8
        const val FLAG_MULTICAST = 16
        const val FLAG_RUNNING = 32
    }
}
