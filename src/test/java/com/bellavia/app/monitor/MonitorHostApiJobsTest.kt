/*
 * Drives MonitorHostApi through Dart calls on a started MainActivity. monitor() brings the tunnel
 * up the way Dart does, turns the connection monitor on and hands the test the running
 * CommandServer. Rows put into that server's table then reach Dart both as onConnections pushes
 * and through getConnections. The remaining tests cover protection status without the service, the
 * VPN settings screen, storing app policies in FirewallPolicyStore, and app icons as PNG bytes.
 */
package com.bellavia.app.monitor

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.PowerManager
import android.provider.Settings
import com.bellavia.app.Dart
import com.bellavia.app.TUN_CONFIG
import com.bellavia.app.channel.AppIcon
import com.bellavia.app.channel.AppPolicy
import com.bellavia.app.channel.AppPolicyEntry
import com.bellavia.app.channel.CoreKind
import com.bellavia.app.channel.LiveConnection
import com.bellavia.app.channel.MonitorSplitMode
import com.bellavia.app.channel.ProtectionStatus
import com.bellavia.app.channel.SplitMode
import com.bellavia.app.channel.TunnelConfig
import com.bellavia.app.channel.VpnStage
import com.bellavia.app.channel.VpnStatus
import com.bellavia.app.createService
import com.bellavia.app.startActivity
import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MonitorHostApi's jobs, reached from Dart over the engine's messenger of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MonitorHostApiJobsTest {
  private val app = RuntimeEnvironment.getApplication()

  /** Dart starts the tunnel and turns the monitor on; gives the pushed onConnections messages. */
  private fun monitor(test: (Dart, CommandServer, MutableList<List<Any?>?>) -> Unit) {
    val service = createService()
    val (_, dart) = startActivity()
    // Both listeners are attached before start, so no stage or push sent while starting is missed.
    val stages = dart.listen("VpnFlutterApi", "onStage")
    val pushed = dart.listen("MonitorFlutterApi", "onConnections")
    val config = TunnelConfig(TUN_CONFIG, null, 1400L, SplitMode.OFF, emptyList(), false, "n1", "NL", "vless", CoreKind.SINGBOX)
    dart.call("VpnHostApi", "start", listOf(config))
    // Waits for a pushed CONNECTED stage before turning the monitor on and reading the running
    // CommandServer.
    waitFor { stages.any { (it!![0] as VpnStatus).stage == VpnStage.CONNECTED } }
    dart.call("MonitorHostApi", "setConnectionMonitor", listOf(true))
    test(dart, CommandServer.running()!!, pushed)
    service.destroy()
  }

  /**
   * A direct TCP row from a fixed local source with no rule, so the reader counts it as leaked
   * whenever dst is public. bytes is the upload count that orders the list.
   */
  private fun CommandServer.put(id: String, dst: String, bytes: Long) =
    putConnection(id, "tcp", "10.0.0.2:40000", dst, "", "", "direct", "direct", "", bytes, 0)

  @Suppress("UNCHECKED_CAST")
  private fun ids(message: List<Any?>?) = (message!![0] as List<LiveConnection>).map { it.id }

  @Test
  fun connectionsReachDartAndGetConnections() = monitor { dart, core, pushed ->
    core.put("a", "203.0.113.5:443", 10)
    // "gone" is closed before any push is awaited, so it must never show up. b with 30 bytes sorts
    // before a with 10.
    core.put("b", "203.0.113.6:443", 30)
    core.put("gone", "203.0.113.7:443", 20)
    core.closeConnection("gone")
    waitFor { pushed.lastOrNull()?.let { ids(it) } == listOf("b", "a") }
    @Suppress("UNCHECKED_CAST")
    val rows = dart.call("MonitorHostApi", "getConnections")[0] as List<LiveConnection>
    assertEquals(listOf("b", "a"), rows.map { it.id })
    // Both rows go direct to public addresses from a known source, hence both are leaked.
    assertEquals(listOf(true, true), rows.map { it.leaked })
    assertEquals(true, pushed.last()!![1])
  }

  @Test
  fun closeConnectionDropsTheRowAndTheCoreClosesIt() = monitor { dart, core, pushed ->
    core.put("a", "203.0.113.5:443", 10)
    waitFor { pushed.any { ids(it) == listOf("a") } }
    dart.call("MonitorHostApi", "closeConnection", listOf("a"))
    // Checked without waiting: the close call has already pushed the shortened list when it
    // returns.
    assertEquals(emptyList<String>(), ids(pushed.last()))
    // A later change rebuilds the list from the core's table: "a" must not come back.
    core.put("c", "203.0.113.8:443", 10)
    waitFor { pushed.lastOrNull()?.let { ids(it) } == listOf("c") }
  }

  @Test
  fun protectionStatusFallsBackToPrefsWithoutTheService() {
    val (_, dart) = startActivity()
    dart.call("VpnHostApi", "setAlwaysOn", listOf(true))
    dart.call("VpnHostApi", "setKillSwitch", listOf(true))
    // A non-null prepare result is how VpnService.prepare says user consent is still needed. The
    // always-on and kill-switch values come from the prefs just set.
    org.robolectric.shadows.ShadowVpnService.setPrepareResult(android.content.Intent())
    // Battery optimisation is marked as ignored for this app, the last input behind the expected
    // status.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf(ProtectionStatus(true, false, false, true, true)), dart.call("MonitorHostApi", "getProtectionStatus"))
  }

  @Test
  fun openVpnSettingsStartsTheVpnScreen() {
    val (_, dart) = startActivity()
    dart.call("MonitorHostApi", "openVpnSettings")
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun applyAppPoliciesStoresOnlyDivergences() {
    val (_, dart) = startActivity()
    val entries = listOf(AppPolicyEntry("a", AppPolicy.VIA_VPN), AppPolicyEntry("b", AppPolicy.DIRECT), AppPolicyEntry("c", AppPolicy.BLOCKED))
    // b's DIRECT matches the DIRECT default and is dropped, so only a and c are stored.
    dart.call("MonitorHostApi", "applyAppPolicies", listOf(AppPolicy.DIRECT, MonitorSplitMode.INCLUDE, listOf("a", "c"), entries))
    val store = FirewallPolicyStore(app)
    assertEquals(FirewallPolicyStore.POLICY_DIRECT, store.defaultPolicy())
    assertEquals(mapOf("a" to FirewallPolicyStore.POLICY_VIA_VPN, "c" to FirewallPolicyStore.POLICY_BLOCKED), store.entries())
  }

  @Test
  fun getAppIconGivesPngBytesOrNull() {
    val pm = shadowOf(app.packageManager)
    // A second package whose icon is an 8×8 bitmap, so getAppIcon has something to encode.
    pm.installPackage(PackageInfo().apply { packageName = "com.example.other" })
    pm.setApplicationIcon("com.example.other", BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    val (_, dart) = startActivity()
    val icon = dart.call("MonitorHostApi", "getAppIcon", listOf("com.example.other"))[0] as AppIcon
    // The first four bytes are the PNG signature, which is enough to show the icon was encoded as
    // PNG.
    assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), icon.pngBytes!!.copyOf(4))
    // An unknown package gives an AppIcon with null bytes, not an error.
    assertEquals(listOf(AppIcon("com.example.unknown", null)), dart.call("MonitorHostApi", "getAppIcon", listOf("com.example.unknown")))
  }
}
