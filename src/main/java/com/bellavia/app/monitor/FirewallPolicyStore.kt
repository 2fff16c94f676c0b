package com.bellavia.app.monitor

import android.content.Context

/**
 * Per-app firewall policies, persisted to their own preferences file.
 * Packages without an explicit entry follow the default policy; only entries
 * that diverge from it are stored.
 */
class FirewallPolicyStore(context: Context) {

    private val sp = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The package → policy map. Absent package ⇒ [defaultPolicy]. */
    fun entries(): Map<String, Int> {
        val out = HashMap<String, Int>()
        val raw = sp.getStringSet(K_ENTRIES, emptySet()).orEmpty()
        for (encoded in raw) {
            val sep = encoded.indexOf('|')
            // -1 means no separator and 0 an empty package name; both kinds of entry are skipped.
            if (sep <= 0) continue
            val pkg = encoded.substring(0, sep)
            // A non-numeric policy part drops the entry, so that package falls back to the
            // default.
            val policy = encoded.substring(sep + 1).toIntOrNull() ?: continue
            out[pkg] = policy
        }
        return out
    }

    /** This package's explicit policy, or the default if it has none. */
    fun policyFor(packageName: String): Int = entries()[packageName] ?: defaultPolicy()

    /** The default policy that applies to any package without an explicit one. */
    fun defaultPolicy(): Int = sp.getInt(K_DEFAULT, POLICY_VIA_VPN)

    /**
     * Set one package's policy. Assigning the current default *clears* the
     * explicit entry instead of storing a redundant one, so only divergences
     * are persisted.
     */
    fun setPolicy(packageName: String, policy: Int) {
        val map = HashMap(entries())
        // The comparison uses the raw value; an out-of-range value is clamped, e.g. 7 is stored as
        // POLICY_BLOCKED.
        if (policy == defaultPolicy()) map.remove(packageName) else map[packageName] = policy.coerceIn(POLICY_VIA_VPN, POLICY_BLOCKED)
        persist(map)
    }

    /** Remove any explicit entry for [packageName] (it reverts to the default). */
    fun clear(packageName: String) {
        val map = HashMap(entries())
        // Writes only when an entry was actually removed.
        if (map.remove(packageName) != null) persist(map)
    }

    /** Replace the default policy and all explicit entries. */
    fun replaceAll(default: Int, entries: Map<String, Int>) {
        // The default and the entries are written by two separate apply() calls.
        setDefaultPolicy(default)
        // Drop entries that equal the default so only divergences are persisted.
        val kept = LinkedHashMap<String, Int>()
        for ((pkg, policy) in entries) if (policy != default) kept[pkg] = policy
        persist(kept)
    }

    fun setDefaultPolicy(policy: Int) {
        sp.edit().putInt(K_DEFAULT, policy.coerceIn(POLICY_VIA_VPN, POLICY_BLOCKED)).apply()
    }

    /**
     * Reduce the policies to a list-form split-tunnel plan.
     *
     *  - Default-direct: include mode; the tunnel list is every via-VPN and
     *    blocked package ([MODE_OFF] when there are none).
     *  - Otherwise: exclude mode; the tunnel list is the direct packages that
     *    leave the tunnel ([MODE_OFF] when there are none).
     */
    fun compileSplit(): SplitPlan {
        val default = defaultPolicy()
        val allAssignments = entries()
        val blocked = ArrayList<String>()
        val direct = ArrayList<String>()
        val viaVpn = ArrayList<String>()
        for ((pkg, policy) in allAssignments) {
            when (policy) {
                POLICY_DIRECT -> direct += pkg
                POLICY_BLOCKED -> blocked += pkg
                else -> viaVpn += pkg
            }
        }
        // Entries come from an unordered set, so the lists are sorted and equal policies give
        // equal plans.
        blocked.sort(); direct.sort(); viaVpn.sort()
        val computed = if (default == POLICY_DIRECT) {
            // Example: default direct with {a: VIA_VPN, b: BLOCKED} gives MODE_INCLUDE, tunnel [a,
            // b], blocked [b].
            val tunnel = (viaVpn + blocked).sorted()
            SplitPlan(if (tunnel.isNotEmpty()) MODE_INCLUDE else MODE_OFF, tunnel, blocked)
        } else {
            // Blocked apps are not in the excluded list, so they stay inside the tunnel.
            SplitPlan(if (direct.isEmpty()) MODE_OFF else MODE_EXCLUDE, direct, blocked)
        }
        return computed
    }

    data class SplitPlan(
        val mode: Int,
        /** Included apps in include mode; excluded apps in exclude mode. */
        val tunnelPackages: List<String>,
        /** Apps with [POLICY_BLOCKED]. */
        val blockedPackages: List<String>,
    )

    private fun persist(map: Map<String, Int>) {
        /**
         * Each entry is stored as "package|policy", e.g. "com.example.app|2", and every write
         * replaces the whole set.
         */
        sp.edit()
            .putStringSet(K_ENTRIES, map.map { "${it.key}|${it.value}" }.toSet())
            .apply()
    }

    /**
     * Policy numbers are persisted, and coerceIn relies on VIA_VPN and BLOCKED being the lowest
     * and highest, so keep them stable.
     */
    companion object {
        private const val FILE = "berloga_firewall"
        private const val K_ENTRIES = "app_policies"
        private const val K_DEFAULT = "default_policy"

        /** Traffic goes through the tunnel. */
        const val POLICY_VIA_VPN = 0

        /** Traffic leaves via the underlying network. */
        const val POLICY_DIRECT = 1

        /** Blocked. */
        const val POLICY_BLOCKED = 2

        // Tunnel-mode domain.
        const val MODE_OFF = 0
        const val MODE_INCLUDE = 1
        const val MODE_EXCLUDE = 2
    }
}
