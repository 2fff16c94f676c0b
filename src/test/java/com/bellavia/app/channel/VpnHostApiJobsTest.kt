package com.bellavia.app.channel

import com.bellavia.app.ShadowTunBuilder
import com.bellavia.app.TUN_CONFIG
import com.bellavia.app.createService
import com.bellavia.app.startActivity
import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VpnHostApi's jobs, reached from Dart over the engine's messenger of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VpnHostApiJobsTest {
  private fun config(nodeId: String = "n1", json: String = TUN_CONFIG) = TunnelConfig(
    json, null, 1400L, SplitMode.OFF, emptyList(), false, nodeId, "NL", "vless", CoreKind.SINGBOX,
  )

  @Test
  fun startOpensTheTunAndReportsStagesAndTraffic() {
    ShadowTunBuilder.given.clear()
    val service = createService()
    val (_, dart) = startActivity()
    val stages = dart.listen("VpnFlutterApi", "onStage")
    val traffic = dart.listen("VpnFlutterApi", "onTraffic")

    assertEquals(listOf(null), dart.call("VpnHostApi", "start", listOf(config())))

    waitFor { stages.any { (it!![0] as VpnStatus).stage == VpnStage.CONNECTED } }
    assertTrue(ShadowTunBuilder.given.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.2")))
    CommandServer.running()!!.addTraffic(1000, 2000)
    waitFor { traffic.any { it!![0] == 1000L && it[1] == 2000L } }
    service.destroy()
  }
}
