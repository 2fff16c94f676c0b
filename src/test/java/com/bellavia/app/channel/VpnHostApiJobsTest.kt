/*
 * Calls each VpnHostApi method from Dart's side of a started MainActivity. Each test checks the
 * reply, the VpnFlutterApi pushes, saved Prefs, notifications, what ShadowTunBuilder recorded and
 * the running CommandServer. Tests that need the service create it before starting the activity,
 * so a bindService made while the activity starts finds its binder. connected() brings node n1 up
 * and waits for CONNECTED before the test acts. Each test that creates the service destroys it at
 * its end.
 */
package com.bellavia.app.channel

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import com.bellavia.app.Dart
import com.bellavia.app.DartVpnCodec
import com.bellavia.app.ShadowTunBuilder
import com.bellavia.app.TUN_CONFIG
import com.bellavia.app.createService
import com.bellavia.app.startActivity
import com.bellavia.app.store.ConfigCache
import com.bellavia.app.store.Prefs
import com.bellavia.app.vpn.ForegroundController
import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** VpnHostApi's jobs, reached from Dart over the engine's messenger of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VpnHostApiJobsTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * The defaults build a SINGBOX node with TUN_CONFIG, MTU 1400, split tunnelling off and no kill
   * switch; tests change only the node id and the JSON.
   */
  private fun config(nodeId: String = "n1", json: String = TUN_CONFIG) = TunnelConfig(
    json, null, 1400L, SplitMode.OFF, emptyList(), false, nodeId, "NL", "vless", CoreKind.SINGBOX,
  )

  /**
   * Element 0 is the value slot of Pigeon's reply list.
   */
  private fun status(dart: Dart) = dart.call("VpnHostApi", "getStatus")[0] as VpnStatus

  /** A bound service that Dart's start brought up on node n1. */
  private fun connected() = createService().let { service ->
    val (_, dart) = startActivity()
    dart.call("VpnHostApi", "start", listOf(config()))
    waitFor { status(dart).stage == VpnStage.CONNECTED }
    service to dart
  }

  @Test
  fun prepareAsksConsentThroughTheDialogOrGrantsAtOnce() {
    val (activity, dart) = startActivity()
    val dialog = Intent("com.android.vpndialogs.CONFIRM")
    ShadowVpnService.setPrepareResult(dialog)
    val codec = DartVpnCodec()
    var reply: Any? = null
    // Sent raw instead of through dart.call, which would wait for a reply that only comes after
    // the consent result below.
    activity.get().flutterEngine.dartExecutor.binaryMessenger
      .send("dev.flutter.pigeon.berloga.VpnHostApi.prepare", codec.encodeMessage(null)) { reply = codec.decodeMessage(it) }
    // ConsentActivity is built from the intent the main activity started, as Android would launch
    // it.
    val consent = Robolectric.buildActivity(ConsentActivity::class.java, shadowOf(activity.get()).nextStartedActivity).setup()
    // RESULT_OK to the dialog request plays the user accepting.
    shadowOf(consent.get()).receiveResult(dialog, Activity.RESULT_OK, null)
    waitFor { reply != null }
    assertEquals(listOf(PrepareResult(granted = true, needsUser = true)), reply)

    // A null prepare result means consent is already held, so the reply comes without the dialog.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(listOf(PrepareResult(granted = true, needsUser = false)), dart.call("VpnHostApi", "prepare"))
  }

  @Test
  fun startOpensTheTunAndReportsStagesAndTraffic() {
    // given is a shared companion list, so older records are dropped first.
    ShadowTunBuilder.given.clear()
    val service = createService()
    val (_, dart) = startActivity()
    val stages = dart.listen("VpnFlutterApi", "onStage")
    val traffic = dart.listen("VpnFlutterApi", "onTraffic")

    // listOf(null) is Pigeon's success reply for a method with no result.
    assertEquals(listOf(null), dart.call("VpnHostApi", "start", listOf(config())))

    waitFor { stages.any { (it!![0] as VpnStatus).stage == VpnStage.CONNECTED } }
    // Only the address appears in TUN_CONFIG; the route and DNS entries come from how the service
    // fills the builder.
    assertTrue(ShadowTunBuilder.given.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.2")))
    CommandServer.running()!!.addTraffic(1000, 2000)
    // Traffic arrives as Long, since the Dart codec widens ints.
    waitFor { traffic.any { it!![0] == 1000L && it[1] == 2000L } }
    service.destroy()
    // Waiting for the server to go keeps it from leaking into the next test.
    waitFor { CommandServer.running() == null }
  }

  @Test
  fun switchToANodeThatCannotStartRollsBackToThePreviousNode() {
    val (service, dart) = connected()
    val errors = dart.listen("VpnFlutterApi", "onError")
    // JSON that cannot be parsed makes the n2 start fail, which must be reported as switch_failed
    // while n1 stays connected and cached.
    dart.call("VpnHostApi", "switchNode", listOf(config("n2", "not json")))
    waitFor { errors.any { it!![0] == "switch_failed" } }
    waitFor { status(dart).let { it.stage == VpnStage.CONNECTED && it.nodeId == "n1" } }
    assertEquals("n1", ConfigCache.load(app)!!.nodeId)
    service.destroy()
  }

  @Test
  fun stopTakesTheTunnelDownAndRemovesTheNotification() {
    val (service, dart) = connected()
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertNotNull(notifications.getNotification(ForegroundController.NOTIFICATION_ID))
    val stages = dart.listen("VpnFlutterApi", "onStage")
    dart.call("VpnHostApi", "stop")
    waitFor { stages.any { (it!![0] as VpnStatus).stage == VpnStage.IDLE } }
    assertNull(CommandServer.running())
    assertNull(notifications.getNotification(ForegroundController.NOTIFICATION_ID))
    service.destroy()
  }

  @Test
  fun getStatusGivesTheBoundServicesLiveStatus() {
    val (service, dart) = connected()
    val s = status(dart)
    assertEquals(listOf(VpnStage.CONNECTED, "n1", "NL", "vless", CoreKind.SINGBOX), listOf(s.stage, s.nodeId, s.country, s.protocol, s.core))
    assertTrue(s.sinceEpochMs > 0)
    service.destroy()
  }

  @Test
  fun urlTestAnswersEveryNodeInRequestOrderAndEmitsLatency() {
    val service = createService()
    val (_, dart) = startActivity()
    val latency = dart.listen("VpnFlutterApi", "onLatency")
    // No tunnel is up, so each node gets -1 and false; results keep the request order b, a rather
    // than being sorted.
    val expected = listOf(LatencyResult("b", -1, false), LatencyResult("a", -1, false))
    assertEquals(listOf(expected), dart.call("VpnHostApi", "urlTest", listOf(listOf("b", "a"))))
    waitFor { latency.map { it!![0] } == expected }
    service.destroy()
  }

  @Test
  fun alwaysOnAndKillSwitchAreSavedAndTheKillSwitchReachesTheService() {
    val service = createService()
    val (_, dart) = startActivity()
    dart.call("VpnHostApi", "setAlwaysOn", listOf(true))
    dart.call("VpnHostApi", "setKillSwitch", listOf(true))
    // Turning always-on also sets autostart; the fourth value is read from the live service.
    assertEquals(List(4) { true }, listOf(Prefs.alwaysOn(app), Prefs.autostart(app), Prefs.killSwitch(app), service.get().killSwitchOn()))
    service.destroy()
  }

  @Test
  fun applySplitTunnelIsSavedAndTheServiceReconnectsWithIt() {
    val (service, dart) = connected()
    ShadowTunBuilder.given.clear()
    dart.call("VpnHostApi", "applySplitTunnel", listOf(SplitMode.INCLUDE, listOf("org.example.a")))
    assertEquals(SplitMode.INCLUDE.raw, Prefs.splitMode(app))
    // INCLUDE mode reaches the builder as addAllowedApplication once the service reconnects.
    waitFor { "allow org.example.a" in ShadowTunBuilder.given }
    service.destroy()
  }

  @Test
  fun listInstalledAppsGivesOtherLauncherAppsOncePerPackageByLabel() {
    val (_, dart) = startActivity()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // org.z is added twice and the app's own package once; the expected result drops both extras
    // and keeps org.z's first label, alpha.
    for ((pkg, label) in listOf("org.z" to "alpha", "org.a" to "Beta", "org.z" to "alpha 2", app.packageName to "Self")) {
      shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        nonLocalizedLabel = label
      })
    }
    assertEquals(listOf(listOf(InstalledApp("org.z", "alpha"), InstalledApp("org.a", "Beta"))), dart.call("VpnHostApi", "listInstalledApps"))
  }

  @Test
  fun batteryExemptionIsReadAndRequestedForThisApp() {
    val (activity, dart) = startActivity()
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf(true), dart.call("VpnHostApi", "isIgnoringBatteryOptimizations"))
    // The request intent must name this app's package.
    dart.call("VpnHostApi", "requestIgnoreBatteryOptimizations")
    val started = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.bellavia.app", started.action to started.dataString)
  }

  @Test
  fun oemAutoStartOpensTheAppDetailsOrAKnownOemScreen() {
    val (activity, dart) = startActivity()
    dart.call("VpnHostApi", "openOemAutoStartSettings")
    val details = shadowOf(activity.get()).nextStartedActivity
    // With no OEM screen installed, app details are the fallback.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.bellavia.app", details.action to details.dataString)
    val oem = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
    // Once the OEM screen resolves, it is opened instead of app details.
    shadowOf(app.packageManager).addActivityIfNotPresent(oem)
    dart.call("VpnHostApi", "openOemAutoStartSettings")
    assertEquals(oem, shadowOf(activity.get()).nextStartedActivity.component)
  }
}
