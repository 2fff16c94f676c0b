/*
 * Turns libbox connection events into a sorted list of active connections and flags possible
 * leaks: direct traffic to public addresses that no allowed rule covers. Each event batch is
 * applied to one long-lived accumulator, and the list is rebuilt from it. The new list is stored
 * in a volatile field and passed to the callback together with an any-leak flag. Owner uid and
 * package come from ConnectivityManager and are cached in a 256-entry LRU map keyed by protocol
 * and endpoints. The enabled flag, reset and markClosedLocally all change that same stored list.
 */
package com.bellavia.app.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.Connection
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Connections
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Собирает снапшот активных коннекций из событий libbox ([ConnectionEvents])
 * и помечает кандидатов на утечку (direct на публичный адрес).
 */
class ConnectionsReader(
    private val context: Context,
    /** Колбэк получает новый снапшот и признак наличия утечки. */
    private val onSnapshot: (List<ConnectionSnapshot>, leakDetected: Boolean) -> Unit,
) {

    /**
     * Created on the first accepted event and reused for every later batch, so events build on
     * earlier ones; reset drops it so the next event starts from an empty one.
     */
    private var accumulator: Connections? = null

    /** Кэш «proto|src|dst» → (uid, пакет), LRU не больше 256 записей. */
    private val packageCache = object : LinkedHashMap<String, Pair<Int, String?>>(128, 0.75f, true) {
        // The map is built in access order, so a cache hit refreshes an entry; adding the 257th
        // key evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Int, String?>>?): Boolean {
            return size > 256
        }
    }

    /**
     * Evaluated once; if getSystemService throws this stays null, and every uid then resolves to
     * -1, which also turns off leak flagging.
     */
    private val cm: ConnectivityManager? by lazy {
        runCatching { context.getSystemService(ConnectivityManager::class.java) }.getOrNull()
    }

    /** Текущий список коннекций. */
    @Volatile
    private var last: List<ConnectionSnapshot> = emptyList()

    /**
     * Master-switch — выключен: события игнорируются, снапшот очищается.
     */
    @Volatile
    var enabled: Boolean = true
        set(value) {
            field = value
            // Only disabling publishes an empty list with no leak. Re-enabling publishes nothing
            // until the next event arrives.
            if (!value) {
                last = emptyList()
                onSnapshot(emptyList(), false)
            }
        }

    /** Применяет события к аккумулятору и публикует новый снапшот. */
    fun onConnectionEvents(events: ConnectionEvents?) {
        if (!enabled || events == null) return
        runCatching {
            // Applies the batch first, then rebuilds the whole list from the accumulator rather
            // than patching the old list.
            val acc = accumulator ?: Libbox.newConnections().also { accumulator = it }
            acc.applyEvents(events)
            val oldCount = last.size
            last = rebuildSnapshot(acc)
            if (last.size != oldCount) {
                Log.i(TAG, "connections snapshot: ${last.size}")
            }
            // The leak flag is true if any row in the new list is flagged.
            onSnapshot(last, last.any { it.leaked })
        }.onFailure { Log.w(TAG, "onConnectionEvents: ${it.message}") }
    }

    /** Собрать новый список активных коннекций. */
    private fun rebuildSnapshot(connections: Connections): List<ConnectionSnapshot> {
        // Только активные.
        connections.filterState(STATE_ACTIVE)
        val src = ArrayList<ConnectionSnapshot>(64)
        val iterator = connections.iterator()
        while (iterator.hasNext()) {
            // Null entries are skipped. A connection whose mapping throws is silently dropped from
            // the list.
            val c = iterator.next() ?: continue
            runCatching { mapConnection(c) }.onSuccess { src += it }
        }
        // Сортировка по объёму трафика, не больше [CAP] записей.
        src.sortByDescending { it.upBytes + it.downBytes }
        // With 250 active connections, the 200 with the largest up plus down byte totals are kept.
        // toList copies them, so the returned list does not share storage with src.
        return if (src.size > CAP) src.subList(0, CAP).toList() else src
    }

    private fun mapConnection(c: Connection): ConnectionSnapshot {
        // Each getter is wrapped separately, so one failing field falls back to its default
        // instead of losing the whole row.
        val proto = runCatching { c.network }.getOrDefault("tcp")
        val src = runCatching { c.source }.getOrDefault("")
        val dst = runCatching { c.destination }.getOrDefault("")
        val outbound = runCatching { c.outboundType }.getOrDefault("")
        val rule = runCatching { c.rule }.getOrNull()
        val sniHost = runCatching { c.domain }.getOrNull()

        // uid/package через системный ConnectivityManager — best-effort.
        val (uid, pkg) = resolveUidPackage(proto, src, dst)

        return ConnectionSnapshot(
            id = runCatching { c.id }.getOrDefault(""),
            uid = uid,
            packageName = pkg,
            network = proto,
            destination = dst,
            domain = sniHost,
            l7 = runCatching { c.protocol }.getOrNull(),
            outboundTag = runCatching { c.outbound }.getOrDefault(""),
            outboundType = outbound,
            rule = rule,
            upBytes = runCatching { c.uplinkTotal }.getOrDefault(0L),
            downBytes = runCatching { c.downlinkTotal }.getOrDefault(0L),
            upSpeedBps = runCatching { c.uplink }.getOrDefault(0L),
            downSpeedBps = runCatching { c.downlink }.getOrDefault(0L),
            createdAtMs = runCatching { c.createdAt }.getOrDefault(0L),
            closedAtMs = runCatching { c.closedAt }.getOrDefault(0L),
            leaked = isLeakCandidate(uid, outbound, rule, sniHost, dst),
        )
    }

    /**
     * Direct + не разрешённое правило + публичный адрес = кандидат на утечку.
     * Коннекции с неизвестным владельцем (uid < 0) не считаются.
     */
    private fun isLeakCandidate(
        uid: Int, outbound: String, rule: String?, sniHost: String?, dst: String,
    ): Boolean {
        // Checks run from cheapest to costliest: unknown owner, non-direct outbound (compared
        // case-insensitively), allowed rule, and only then the host test.
        if (uid < 0) return false
        if (!outbound.equals("direct", true)) return false
        if (isAllowedDirectRule(rule)) return false
        val host = sniHost?.takeIf { it.isNotEmpty() } ?: dst.substringBeforeLast(':')
        return isPublicHost(host)
    }

    private fun isAllowedDirectRule(rule: String?): Boolean {
        if (rule.isNullOrEmpty()) return false
        val r = rule.lowercase()
        // Substring match on the lowercased rule, so "route-RU-Direct" is allowed because it
        // contains "direct".
        return ALLOWED_DIRECT_MARKERS.any { it in r }
    }

    private fun isPublicHost(host: String): Boolean {
        // Brackets and any zone suffix are removed, e.g. "[fe80::1%wlan0]" becomes "fe80::1".
        val h = host.trim().trim { it == '[' || it == ']' }.substringBefore('%').lowercase()
        if (h.isEmpty()) return false
        // Localhost / .local
        if (h == "localhost" || h.endsWith(".local")) return false
        val parts = h.split('.')
        if (parts.size == 4 && parts.all { it.toIntOrNull()?.let { i -> i in 0..255 } == true }) {
            val a = parts[0].toInt(); val b = parts[1].toInt()
            return when {
                a == 10 || a == 127 || a == 0 -> false
                a == 169 && b == 254 -> false
                a == 172 && b in 16..31 -> false
                a == 192 && b == 168 -> false
                a == 100 && b in 64..127 -> false // CGNAT
                // Covers every first octet from 224 to 255.
                a >= 224 -> false
                else -> true
            }
        }
        // IPv6
        if (h.contains(':')) {
            // Prefix tests on the text only, so a compressed address is judged by how it starts.
            return when {
                h == "::1" || h == "::" -> false
                h.startsWith("fe80") || h.startsWith("fc") || h.startsWith("fd") ||
                    h.startsWith("ff") -> false
                else -> true
            }
        }
        // Any other host name counts as public, so a non-empty SNI domain that is not local is
        // enough to flag a direct connection.
        return true // всё остальное, в т.ч. домены
    }

    // ============ UID/package разрешение ============

    private fun resolveUidPackage(proto: String, src: String, dst: String): Pair<Int, String?> {
        // Without both endpoints the owner is unknown, and that result is not cached.
        if (src.isEmpty() || dst.isEmpty()) return Pair(-1, null)
        val key = "$proto|$src|$dst"
        synchronized(packageCache) {
            // Failed lookups are cached as (-1, null) too, so a tuple is not retried until it is
            // evicted.
            packageCache[key]?.let { return it }
        }
        return runCatching {
            // Any network name starting with "udp" uses the UDP lookup; everything else, including
            // the "tcp" default, uses TCP.
            val protoCode = if (proto.startsWith("udp")) {
                OsConstants.IPPROTO_UDP
            } else {
                OsConstants.IPPROTO_TCP
            }
            val local = parseAddr(src) ?: return@runCatching Pair(-1, null)
            val remote = parseAddr(dst) ?: return@runCatching Pair(-1, null)
            // A negative uid from the system, or a missing manager, means the owner is unknown.
            val uid = cm?.getConnectionOwnerUid(protoCode, local, remote) ?: -1
            if (uid < 0) return@runCatching Pair(-1, null)
            val pkg = runCatching {
                // A shared uid can map to several packages; only the first is kept.
                context.packageManager.getPackagesForUid(uid)?.firstOrNull()
            }.getOrNull()
            Pair(uid, pkg)
        }.getOrDefault(Pair(-1, null)).also { r ->
            synchronized(packageCache) { packageCache[key] = r }
        }
    }

    /** Разбор адреса вида `host:port`; при ошибке — null. */
    private fun parseAddr(s: String): InetSocketAddress? {
        return runCatching {
            val colon = s.lastIndexOf(':')
            // A colon at position 0 or at the end means there is no host or no port, so null is
            // returned.
            if (colon <= 0 || colon == s.length - 1) return@runCatching null
            // "[::1]:53" gives host "::1" and port 53. getByName may do a DNS lookup when the host
            // is a name.
            val host = s.substring(0, colon).trim().trim { it == '[' || it == ']' }
            val portStr = s.substring(colon + 1).trim()
            val port = portStr.toIntOrNull() ?: return@runCatching null
            InetSocketAddress(InetAddress.getByName(host), port)
        }.getOrNull()
    }

    /** Сброс аккумулятора и снапшота. */
    fun reset() {
        // Clears the old accumulator before dropping it. No callback is fired, so listeners keep
        // their last list until the next event.
        runCatching { accumulator?.filterState(STATE_ALL) }
        accumulator = null
        last = emptyList()
    }

    /** Снимок на чтение без колбэка. */
    fun snapshot(): List<ConnectionSnapshot> = last

    /** Помечаем коннекшн как закрытый — строка убирается сразу, не дожидаясь
     *  следующих событий. */
    fun markClosedLocally(id: String) {
        // Only the stored list is filtered. The next event rebuilds the list from the accumulator,
        // which decides whether the row comes back.
        last = last.filterNot { it.id == id }
        onSnapshot(last, last.any { it.leaked })
    }

    companion object {
        private const val TAG = "BerlogaConnReader"
        /**
         * Upper bound on rows kept after sorting by traffic.
         */
        private const val CAP = 200
        /** Значения state Libbox: 0=ALL, 1=ACTIVE. */
        private const val STATE_ALL = 0
        /**
         * Passed to filterState before each rebuild so only active connections are iterated.
         */
        private const val STATE_ACTIVE = 1

        /** Маркеры в правиле, которые означают «РФ-direct» или «свой».
         * Всё, что не подходит — кандидат на утечку, если outbound=direct. */
        private val ALLOWED_DIRECT_MARKERS = listOf(
            "direct", "ru-direct", "rudirect", "ru_direct",
            "bypass", "private", "lan", "local",
            "geoip-ru", "geoip:ru",
            "geosite-ru", "geosite:category-ru",
        )
    }
}
