package com.bellavia.app.split

import android.net.VpnService
import android.util.Log

/**
 * Сплит-туннелирование: какие приложения идут в TUN (include) или в обход (exclude).
 */
object SplitTunnelManager {
    private const val TAG = "BerlogaSplitTunnel"

    private fun addAllowed(builder: VpnService.Builder, packageName: String) {
        // A package the builder rejects, such as one not installed, is logged and skipped so it
        // does not abort the rest of the setup.
        runCatching { builder.addAllowedApplication(packageName) }
            .onFailure { Log.w(TAG, "addAllowedApplication($packageName): ${it.message}") }
    }

    private fun addDisallowed(builder: VpnService.Builder, packageName: String) {
        runCatching { builder.addDisallowedApplication(packageName) }
            .onFailure { Log.w(TAG, "addDisallowedApplication($packageName): ${it.message}") }
    }

    /** Решение сплита → конкретный набор allowed/disallowed. */
    data class Plan(val allowed: List<String>, val disallowed: List<String>)

    /**
     * Применяет split к [builder]: режим из [split] имеет приоритет, иначе берутся
     * [tunInclude]/[tunExclude] из конфига туннеля.
     *
     * @param selfInTun оставлять ли собственное приложение внутри TUN.
     */
    fun configure(
        service: VpnService,
        builder: VpnService.Builder,
        split: SplitState,
        tunInclude: List<String> = emptyList(),
        tunExclude: List<String> = emptyList(),
        selfInTun: Boolean = false
    ) {
        val owner = service.packageName
        val (mode, packages) = when {
            // Any non-OFF override wins even with an empty list. Include is checked before
            // exclude, so a config carrying both uses include only.
            split.mode != SplitState.MODE_OFF -> split.mode to split.packages
            tunInclude.isNotEmpty() -> SplitState.MODE_INCLUDE to tunInclude
            tunExclude.isNotEmpty() -> SplitState.MODE_EXCLUDE to tunExclude
            else -> SplitState.MODE_OFF to emptyList()
        }
        Log.i(TAG, "split: mode=$mode пакетов=${packages.size} (override=${split.mode}, конфиг in=${tunInclude.size} ex=${tunExclude.size}), сами внутри TUN=$selfInTun")
        val p = plan(mode, packages, owner, selfInTun)
        /**
         * plan never fills both lists, and the Builder does not accept allowed and disallowed apps
         * together.
         */
        p.allowed.forEach { addAllowed(builder, it) }
        p.disallowed.forEach { addDisallowed(builder, it) }
    }

    /**
     * Решение split по режиму и списку пакетов (без дублей) → allowed/disallowed, без
     * Android API. Если [selfInTun] = false, собственное приложение выводится из TUN;
     * иначе оно остаётся в туннеле (в include добавляется в allowed).
     */
    fun plan(modeIn: Int, pkgs: List<String>, self: String, selfInTun: Boolean): Plan {
        val list = pkgs.distinct()
        // Any mode other than 1 or 2 acts as OFF: only the own app is disallowed, or nothing when
        // selfInTun.
        return when (modeIn) {
            // For example, pkgs [a, a, self] gives disallowed [a, self] without selfInTun and [a]
            // with it.
            SplitState.MODE_EXCLUDE -> if (selfInTun) Plan(
                allowed = emptyList(),
                disallowed = list.filter { it != self }
            ) else Plan(
                allowed = emptyList(),
                disallowed = (list + self).distinct()
            )
            // Пустой include — без ограничений: весь трафик идёт в TUN.
            SplitState.MODE_INCLUDE -> when {
                // An empty include adds nothing even when selfInTun is false, so here the own app
                // stays in the tunnel.
                list.isEmpty() -> Plan(emptyList(), emptyList())
                // Without selfInTun the own app is left out of allowed and bypasses the tunnel,
                // unless pkgs already contains it.
                selfInTun -> Plan(
                    allowed = (list + self).distinct(),
                    disallowed = emptyList()
                )
                else -> Plan(
                    allowed = list,
                    disallowed = emptyList()
                )
            }
            else -> if (selfInTun) Plan(emptyList(), emptyList()) else Plan(
                allowed = emptyList(),
                disallowed = listOf(self)
            )
        }
    }
}
