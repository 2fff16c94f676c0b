/*
 * Checks that the IVpnControl and IVpnCallback stubs carry every argument and result through a
 * Parcel. Each test wraps a local stub in its Stub.Proxy. The proxy writes each call to a Parcel,
 * and Binder.transact passes it to the same object's onTransact, which reads it back and
 * dispatches to the override. The overrides append their name and arguments to calls, and the
 * tests compare that list, nulls included, against what was sent.
 */
package com.bellavia.app.ipc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AIDL stubs' calls through an explicit proxy over the stub's binder carry every argument and result. */
@RunWith(RobolectricTestRunner::class)
class ParcelTest {
  private val calls = mutableListOf<List<Any?>>()
  /**
   * 1L shl 40 is above the Int range, so a long written as an int would not compare equal.
   */
  private val live = VpnStatusParcel(3, "n1", null, "vless", 1, 1L shl 40, alwaysOn = true, lockdown = false)

  private val control: IVpnControl.Stub = object : IVpnControl.Stub() {
    override fun applySplitTunnel(mode: Int, apps: List<String>?) { calls += listOf("split", mode, apps) }
    override fun getStatus() = live
    override fun registerCallback(callback: IVpnCallback?) { calls += listOf("register", callback) }
    override fun setKillSwitch(enabled: Boolean) { calls += listOf("kill", enabled) }
    override fun start(config: TunnelConfigParcel?) { calls += listOf("start", config) }
    override fun stop() { calls += listOf("stop") }
    override fun switchNode(config: TunnelConfigParcel?) { calls += listOf("switch", config) }
    override fun unregisterCallback(callback: IVpnCallback?) { calls += listOf("unregister", callback) }
    // Index i gives latency i - 1 and byTunnel only for i == 0: a is -1 and true, b is 0 and
    // false; a null list returns null.
    override fun urlTest(tags: List<String>?) = tags?.mapIndexed { i, t -> LatencyResultParcel(t, i - 1, i == 0) }
  }

  private val callback: IVpnCallback.Stub = object : IVpnCallback.Stub() {
    override fun onError(type: String?, message: String?, fatal: Boolean) { calls += listOf("error", type, message, fatal) }
    override fun onLatency(nodeId: String?, ms: Int, byTunnel: Boolean) { calls += listOf("latency", nodeId, ms, byTunnel) }
    override fun onNetworkChange(type: String?, isVpn: Boolean) { calls += listOf("network", type, isVpn) }
    override fun onRevoked() { calls += listOf("revoked") }
    override fun onStage(level: Int, tag: String?, title: String?, detail: String?, durationSec: Int, egressBytes: Long) {
      calls += listOf("stage", level, tag, title, detail, durationSec, egressBytes)
    }
    override fun onTraffic(up: Long, down: Long, upTotal: Long, downTotal: Long) { calls += listOf("traffic", up, down, upTotal, downTotal) }
  }

  @Test
  fun controlProxyCarriesArgumentsAndResults() {
    val proxy = IVpnControl.Stub.Proxy(control)
    val config = TunnelConfigParcel("{sb}", null, 1400, 2, listOf("a.b", "c.d"), true, "n1", "NL", "vless", 1)
    proxy.start(config)
    // The copy changes the xray JSON, kill switch and core, so those fields must cross with new
    // values.
    proxy.switchNode(config.copy(xrayConfigJson = "{x}", killSwitch = false, core = 0))
    proxy.switchNode(null)
    proxy.applySplitTunnel(1, listOf("e.f"))
    proxy.setKillSwitch(true)
    proxy.stop()
    proxy.registerCallback(callback)
    // Null arguments cross as null too.
    proxy.unregisterCallback(null)
    assertEquals(listOf(
      listOf("start", config), listOf("switch", config.copy(xrayConfigJson = "{x}", killSwitch = false, core = 0)), listOf("switch", null),
      listOf("split", 1, listOf("e.f")), listOf("kill", true), listOf("stop"), listOf("register", callback), listOf("unregister", null),
    ), calls)
    // proxy.status is Kotlin's property form of getStatus.
    assertEquals(live, proxy.status)
    assertEquals(listOf(LatencyResultParcel("a", -1, true), LatencyResultParcel("b", 0, false)), proxy.urlTest(listOf("a", "b")))
    assertNull(proxy.urlTest(null))
  }

  @Test
  fun callbackProxyCarriesArguments() {
    val proxy = IVpnCallback.Stub.Proxy(callback)
    // A null detail and a long egress value must cross unchanged.
    proxy.onStage(2, "tag", "title", null, 7, 1L shl 40)
    // 3L shl 33 exceeds the Int range; the recorded list holds Longs because onTraffic takes Long
    // parameters.
    proxy.onTraffic(1, 2, 3L shl 33, 4)
    proxy.onLatency("n1", -1, true)
    proxy.onNetworkChange("wifi", false)
    proxy.onError("core", null, true)
    proxy.onRevoked()
    assertEquals(listOf(
      listOf("stage", 2, "tag", "title", null, 7, 1L shl 40), listOf("traffic", 1L, 2L, 3L shl 33, 4L),
      listOf("latency", "n1", -1, true), listOf("network", "wifi", false), listOf("error", "core", null, true), listOf("revoked"),
    ), calls)
  }
}
