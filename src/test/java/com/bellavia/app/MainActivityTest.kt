/*
 * Starts a libbox command server holding one connection, launches MainActivity and plays Dart over
 * its engine's messenger. It checks that the VPN, monitor and updater Pigeon host APIs and the
 * berloga/tunnel_health channel answer, and that notification permission is requested once. It
 * also checks that the connection monitor pushes its table again after the activity is stopped and
 * resumed. After the activity is destroyed, each of those channels must reply null, the reply a
 * channel with no handler gets.
 */
package com.bellavia.app

import android.Manifest
import com.bellavia.app.channel.ProtectionStatus
import com.bellavia.app.channel.VpnStage
import com.bellavia.app.channel.VpnStatus
import com.bellavia.app.core.SingBoxCore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import io.nekohasekai.libbox.Libbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun wiresEveryChannelAsksOncePausesTheMonitorAndDropsHandlers() {
    val core = Libbox.newCommandServer(SingBoxCore.ServerHandler, null).apply { start() }
    // At least one row is needed, since the waits below look for a non-empty push.
    core.putConnection("c1", "tcp", "10.8.0.2:40000", "198.51.100.7:443", "example.org", "tls", "proxy", "vless", "final", 10, 20)
    val (activity, dart) = startActivity()
    assertEquals(VpnStage.IDLE, (dart.call("VpnHostApi", "getStatus")[0] as VpnStatus).stage)
    assertTrue(dart.call("MonitorHostApi", "getProtectionStatus")[0] is ProtectionStatus)
    assertTrue(dart.call("UpdaterHostApi", "supportedAbis")[0] is List<*>)
    assertTrue(dart.health("selfCheck") is Map<*, *>)
    val asked = shadowOf(activity.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

    // Listening starts before the monitor is switched on so the first push is caught.
    val pushed = dart.listen("MonitorFlutterApi", "onConnections")
    dart.call("MonitorHostApi", "setConnectionMonitor", listOf(true))
    waitFor { pushed.any { (it!![0] as List<*>).isNotEmpty() } }
    activity.pause().stop()
    pushed.clear()
    activity.restart().resume()
    // A resumed monitor connects again and gets the whole table again.
    waitFor { pushed.any { (it!![0] as List<*>).isNotEmpty() } }
    // The same request object means resuming did not ask again.
    assertSame(asked, shadowOf(activity.get()).lastRequestedPermission)

    val messenger = activity.get().flutterEngine.dartExecutor.binaryMessenger
    activity.pause().stop().destroy()
    core.close()
    val pigeon = StandardMessageCodec.INSTANCE.encodeMessage(null)
    mapOf(
      "dev.flutter.pigeon.berloga.VpnHostApi.getStatus" to pigeon,
      "dev.flutter.pigeon.berloga.MonitorHostApi.getProtectionStatus" to pigeon,
      "dev.flutter.pigeon.berloga.UpdaterHostApi.supportedAbis" to pigeon,
      "berloga/tunnel_health" to StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("selfCheck", null)),
    ).forEach { (channel, message) ->
      var reply: Any? = "none"
      // reply starts as "none", so only a callback that ran and got null passes the check.
      messenger.send(channel, message) { reply = it }
      assertNull(channel, reply)
    }
  }
}
