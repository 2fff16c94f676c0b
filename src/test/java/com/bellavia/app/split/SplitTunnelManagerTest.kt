/*
 * Pins SplitTunnelManager.plan. It takes a split mode, a package list, the app's own package "me"
 * and whether the app's own traffic rides the tunnel, and turns them into two package lists.
 * Duplicates collapse to their first occurrence. In exclude mode "me" is appended to the second
 * list unless it rides the tunnel, and it is dropped from the packages when it does. In include
 * mode "me" is appended to the first list only when it rides the tunnel. Off ignores the package
 * list.
 */
package com.bellavia.app.split

import com.bellavia.app.split.SplitState.Companion.MODE_EXCLUDE
import com.bellavia.app.split.SplitState.Companion.MODE_INCLUDE
import com.bellavia.app.split.SplitState.Companion.MODE_OFF
import com.bellavia.app.split.SplitTunnelManager.Plan
import org.junit.Assert.assertEquals
import org.junit.Test

class SplitTunnelManagerTest {
  private fun plan(mode: Int, pkgs: List<String>, selfInTun: Boolean) = SplitTunnelManager.plan(mode, pkgs, "me", selfInTun)

  @Test
  fun planPerModeWithAndWithoutSelfInTun() {
    val none = emptyList<String>()
    assertEquals(Plan(none, listOf("a", "me")), plan(MODE_EXCLUDE, listOf("a", "a"), false))
    assertEquals(Plan(none, listOf("a")), plan(MODE_EXCLUDE, listOf("a", "me", "a"), true))
    assertEquals(Plan(listOf("a"), none), plan(MODE_INCLUDE, listOf("a", "a"), false))
    assertEquals(Plan(listOf("a", "me"), none), plan(MODE_INCLUDE, listOf("a", "a"), true))
    // An empty include list with the app outside the tunnel yields two empty lists.
    assertEquals(Plan(none, none), plan(MODE_INCLUDE, none, false))
    assertEquals(Plan(none, listOf("me")), plan(MODE_OFF, listOf("a"), false))
    assertEquals(Plan(none, none), plan(MODE_OFF, listOf("a"), true))
  }
}
