/*
 * Checks FirewallPolicyStore's two jobs. setPolicy keeps only apps whose policy differs from the
 * default. compileSplit turns the default plus the stored entries into a split mode, a package
 * list and a blocked list.
 */
package com.bellavia.app.monitor

import com.bellavia.app.monitor.FirewallPolicyStore.Companion.MODE_EXCLUDE
import com.bellavia.app.monitor.FirewallPolicyStore.Companion.MODE_INCLUDE
import com.bellavia.app.monitor.FirewallPolicyStore.Companion.MODE_OFF
import com.bellavia.app.monitor.FirewallPolicyStore.Companion.POLICY_BLOCKED
import com.bellavia.app.monitor.FirewallPolicyStore.Companion.POLICY_DIRECT
import com.bellavia.app.monitor.FirewallPolicyStore.Companion.POLICY_VIA_VPN
import com.bellavia.app.monitor.FirewallPolicyStore.SplitPlan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirewallPolicyStoreTest {
  private val store = FirewallPolicyStore(RuntimeEnvironment.getApplication())

  @Test
  fun setPolicyStoresOnlyDivergences() {
    store.setPolicy("a", POLICY_DIRECT)
    // 7 is no known policy, and it is kept as POLICY_BLOCKED.
    store.setPolicy("b", 7)
    store.setPolicy("c", POLICY_DIRECT)
    // Setting c back to POLICY_VIA_VPN, which is the default here, removes its earlier
    // POLICY_DIRECT entry instead of storing a second one.
    store.setPolicy("c", POLICY_VIA_VPN)
    assertEquals(mapOf("a" to POLICY_DIRECT, "b" to POLICY_BLOCKED), store.entries())
  }

  @Test
  fun compileSplitFollowsTheDefault() {
    val policies = mapOf("v" to POLICY_VIA_VPN, "d" to POLICY_DIRECT, "b" to POLICY_BLOCKED)
    // replaceAll swaps the default and all entries, so each plan sees only its own arguments even
    // though one store is reused.
    fun plan(default: Int, entries: Map<String, Int>) = store.apply { replaceAll(default, entries) }.compileSplit()
    // Direct default: the tunnel takes only the non-direct apps, b and v, which come out not in
    // insertion order. Blocked apps are listed last in every plan.
    assertEquals(SplitPlan(MODE_INCLUDE, listOf("b", "v"), listOf("b")), plan(POLICY_DIRECT, policies))
    assertEquals(SplitPlan(MODE_EXCLUDE, listOf("d"), listOf("b")), plan(POLICY_VIA_VPN, policies))
    // With a direct default and no entries there is nothing to route, so the mode is off and both
    // lists are empty.
    assertEquals(SplitPlan(MODE_OFF, emptyList(), emptyList()), plan(POLICY_DIRECT, emptyMap()))
    // Under a via-VPN default a blocked app needs no exclusion. With nothing to exclude the mode
    // is off, yet b is still listed as blocked.
    assertEquals(SplitPlan(MODE_OFF, emptyList(), listOf("b")), plan(POLICY_VIA_VPN, mapOf("b" to POLICY_BLOCKED)))
  }
}
