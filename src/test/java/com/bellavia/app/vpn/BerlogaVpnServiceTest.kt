/*
 * Tests BerlogaVpnService under Robolectric: starting from the cached config, stopping from the
 * notification, heartbeats, revocation, screen-on revival, network changes reaching the core, and
 * the background journal's clean-stop mark. VpnRig delivers start intents the way Android does and
 * talks to the service through its own binder interface. Tests then poll the stage that binder
 * reports until the expected one arrives. Some tests also start MainActivity to hear what the
 * service pushes to Dart.
 */
package com.bellavia.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.bellavia.app.ShadowTunBuilder
import com.bellavia.app.TUN_CONFIG
import com.bellavia.app.channel.CoreKind
import com.bellavia.app.channel.SplitMode
import com.bellavia.app.channel.TunnelConfig
import com.bellavia.app.channel.VpnStage
import com.bellavia.app.channel.VpnStatus
import com.bellavia.app.createService
import com.bellavia.app.ipc.IVpnCallback
import com.bellavia.app.ipc.IVpnControl
import com.bellavia.app.ipc.TunnelConfigParcel
import com.bellavia.app.startActivity
import com.bellavia.app.store.ConfigCache
import com.bellavia.app.vpn.VpnRig.control
import com.bellavia.app.vpn.VpnRig.deliver
import com.bellavia.app.vpn.VpnRig.node
import com.bellavia.app.vpn.VpnRig.notification
import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** What the vpn tests share: a node config, intents as Android delivers them, the UI's binder side. */
internal object VpnRig {
  val app get() = RuntimeEnvironment.getApplication()

  /**
   * Defaults: no Xray config, MTU 1400, split mode 0 with no packages, core 1, kill switch off.
   */
  fun node(id: String = "n1", killSwitch: Boolean = false, xray: String? = null) =
    TunnelConfigParcel(TUN_CONFIG, xray, 1400, 0, emptyList(), killSwitch, id, "NL", "vless", 1)

  /**
   * Every delivery here uses start id 1; the stop test passes its own.
   */
  fun ServiceController<BerlogaVpnService>.deliver(action: String? = null) =
    withIntent(Intent(app, BerlogaVpnService::class.java).setAction(action)).startCommand(0, 1)

  /**
   * Binds through onBind directly and wraps the binder the way a client process would.
   */
  fun ServiceController<BerlogaVpnService>.control(): IVpnControl = IVpnControl.Stub.asInterface(get().onBind(Intent()))

  /**
   * Reads notification 1001, which is null once the service has removed it.
   */
  fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

  /** The UI's callback on the service's binder: stages and errors heard. */
  class Heard : IVpnCallback.Stub() {
    // Copy-on-write lists, so callbacks can add entries while a test reads them.
    val stages = CopyOnWriteArrayList<Int>()
    val errors = CopyOnWriteArrayList<String>()
    override fun onStage(stage: Int, nodeId: String?, country: String?, protocol: String?, core: Int, since: Long) { stages += stage }
    override fun onError(code: String, message: String, recoverable: Boolean) { errors += "$code: $message" }
    override fun onLatency(nodeId: String?, ms: Int, ok: Boolean) {}
    override fun onNetworkChange(type: String?, up: Boolean) {}
    override fun onRevoked() {}
    override fun onTraffic(up: Long, down: Long, upTotal: Long, downTotal: Long) {}
  }
}

@RunWith(RobolectricTestRunner::class)
class BerlogaVpnServiceTest {
  private val app = VpnRig.app
  private val heartbeat = "com.bellavia.app.vpn.HEARTBEAT"

  /** A service started with no action on a cached [config], once it reaches [stage]. */
  private fun startedFromCache(config: TunnelConfigParcel = node(), stage: Int = 3) = createService().also { s ->
    ConfigCache.save(app, config)
    // Delivered after the save, because an intent without an action starts from whatever the cache
    // holds.
    s.deliver()
    waitFor { s.control().status.stage == stage }
  }

  @Test
  fun startWithoutActionStaysIdleWithoutCacheAndConnectsFromIt() {
    // given collects what the tun builder was told. It is cleared so the address check below sees
    // only this test's build.
    ShadowTunBuilder.given.clear()
    val s = createService()
    s.deliver()
    // With no cache the service still posts its notification, but it stays at stage 0.
    waitFor { notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "Ожидание" }
    assertEquals(0, s.control().status.stage)
    ConfigCache.save(app, node())
    s.deliver()
    waitFor { s.control().status.stage == 3 }
    assertTrue(ShadowTunBuilder.given.contains("address 172.19.0.1/30"))
    s.destroy()
  }

  @Test
  fun notificationStopActionStopsTheTunnel() {
    val s = startedFromCache()
    // The notification carries exactly one action.
    val action = notification()!!.actions.single()
    assertEquals("Отключить", action.title)
    // Replays the intent saved in the action's PendingIntent as a start command, as tapping the
    // action would.
    s.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    waitFor { shadowOf(s.get()).isStoppedBySelf }
    assertEquals(0, s.control().status.stage)
    assertNull(notification())
    // No running CommandServer remains, so the core has stopped too.
    assertNull(CommandServer.running())
    s.destroy()
  }

  @Test
  fun heartbeatStopsTheServiceWithNothingCachedAndRestoresALostTunnel() {
    val s = createService()
    // A heartbeat with nothing cached stops the service. Once a config is cached, the same
    // heartbeat brings the tunnel back.
    s.deliver(heartbeat)
    waitFor { shadowOf(s.get()).isStoppedBySelf }
    assertEquals(0, s.control().status.stage)
    ConfigCache.save(app, node())
    s.deliver(heartbeat)
    waitFor { s.control().status.stage == 3 }
    s.destroy()
  }

  @Test
  fun revokeTellsDartAndStopsTheTunnel() {
    val s = startedFromCache()
    val (_, dart) = startActivity()
    // Both listeners are attached before onRevoke, so neither push is missed.
    val revoked = dart.listen("VpnFlutterApi", "onRevoked")
    val stages = dart.listen("VpnFlutterApi", "onStage")
    s.get().onRevoke()
    // Dart must hear the revocation and an IDLE stage, and the binder then reports 0.
    waitFor { revoked.isNotEmpty() && stages.any { (it!![0] as VpnStatus).stage == VpnStage.IDLE } }
    assertEquals(0, s.control().status.stage)
    s.destroy()
  }

  @Test
  fun screenOnRevivesABlockedTunnelAndTheNetworkReachesTheCore() {
    // Kill switch on and an Xray config: the service settles at stage 6 rather than 3, and the
    // screen-on broadcast acts on that state.
    val s = startedFromCache(node(killSwitch = true, xray = "{}"), stage = 6)
    // Past the revive cooldown, as any device is this long after boot.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    // The journal line is the only outward sign that the screen-on broadcast triggered the revive.
    waitFor { BackgroundJournal.lines(app).any { it.endsWith("экран включился: поднимаем туннель заново") } }

    // A plain config on the same service then connects, so the network part runs against a live
    // core.
    s.control().start(node())
    waitFor { s.control().status.stage == 3 }
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // A Wi-Fi network with id 7 whose link is wlan0.
    val wifi = ShadowNetwork.newInstance(7)
    shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })
    // Robolectric records the best-matching callback but calls it never; Android would, on its handler.
    shadowOf(cm).networkCallbacks.single().onAvailable(wifi)
    // Checked without waiting: the core already has the interface name when onAvailable returns.
    assertEquals("wlan0", CommandServer.running()!!.defaultInterfaceName)
    s.destroy()
  }

  @Test
  fun aLongSleepStillReachesTheCoreWhenDartStartsAgainOnTheSameService() {
    val s = createService()
    val (_, dart) = startActivity()
    val config = TunnelConfig(TUN_CONFIG, null, 1400L, SplitMode.OFF, emptyList(), false, "n1", "NL", "vless", CoreKind.SINGBOX)
    dart.call("VpnHostApi", "start", listOf(config))
    waitFor { s.control().status.stage == 3 }
    // The second start runs on the same service instance that stopped itself, not a new one.
    dart.call("VpnHostApi", "stop")
    waitFor { shadowOf(s.get()).isStoppedBySelf }
    dart.call("VpnHostApi", "start", listOf(config))
    waitFor { s.control().status.stage == 3 }
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    // Runs 100 seconds of main-looper time with the screen off, standing for a long sleep.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    // The journal line shows the wake-up path still reaches the core after the restart.
    waitFor { BackgroundJournal.lines(app).any { it.endsWith("после сна обновили соединения") } }
    s.destroy()
  }

  @Test
  fun cleanStopMarkEndsTheJournalWell() {
    // At each step below, endedBadly is true when a line was added after the last clean-stop mark,
    // and false on a fresh journal or right after the mark.
    assertFalse(BackgroundJournal.endedBadly(app))
    BackgroundJournal.add(app, "подключено · NL")
    assertTrue(BackgroundJournal.endedBadly(app))
    BackgroundJournal.markCleanStop(app)
    assertFalse(BackgroundJournal.endedBadly(app))
    BackgroundJournal.add(app, "будильник")
    assertTrue(BackgroundJournal.endedBadly(app))
  }
}
