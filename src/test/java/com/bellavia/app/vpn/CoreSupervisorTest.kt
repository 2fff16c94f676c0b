/*
 * Drives the service's control binder through start, switchNode and stop. Each step waits with
 * waitFor, then checks the exact stage numbers and error strings the registered recorder heard. A
 * node built with xray = "{}" is expected to fail.
 */
package com.bellavia.app.vpn

import com.bellavia.app.createService
import com.bellavia.app.store.ConfigCache
import com.bellavia.app.vpn.VpnRig.control
import com.bellavia.app.vpn.VpnRig.node
import com.bellavia.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CoreSupervisor's rules, heard on the service's binder as the UI hears them. */
@RunWith(RobolectricTestRunner::class)
class CoreSupervisorTest {
  private val service = createService()
  private val heard = VpnRig.Heard()
  /**
   * Registering before the first call lets the recorder hear every stage, including those of the
   * first start.
   */
  private val control = service.control().apply { registerCallback(heard) }

  @Test
  fun failedSwitchKeepsThePreviousNodeAndStopGoesThroughStage5() {
    control.start(node("a"))
    waitFor { 3 in heard.stages }
    // Clearing the list before each step makes the next check exact for that step alone: the stop
    // below must give precisely [5, 0].
    heard.stages.clear()
    control.switchNode(node("b", xray = "{}"))
    waitFor { heard.stages == listOf(2, 3) }
    assertTrue(heard.errors.single().startsWith("switch_failed"))
    assertEquals("a", control.status.nodeId)
    // Also checks the stored cache, not only live status: the failed switch must not overwrite the
    // saved node id.
    assertEquals("a", ConfigCache.load(VpnRig.app)!!.nodeId)
    heard.stages.clear()
    control.stop()
    waitFor { 0 in heard.stages }
    assertEquals(listOf(5, 0), heard.stages)
    service.destroy()
  }

  @Test
  fun failedStartBlocksWithTheKillSwitchAndGoesIdleWithoutIt() {
    control.start(node(killSwitch = true, xray = "{}"))
    waitFor { 6 in heard.stages }
    assertTrue(heard.errors.single().contains("Интернет закрыт kill-switch"))
    heard.stages.clear()
    control.start(node(killSwitch = false, xray = "{}"))
    waitFor { 0 in heard.stages }
    assertEquals(listOf(2, 0), heard.stages)
    assertEquals("core_start_failed: Не удалось подключиться к узлу. Попробуйте другой узел.", heard.errors.last())
    service.destroy()
  }
}
