package com.bellavia.app

import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.bellavia.app.channel.MonitorApiPigeonCodec
import com.bellavia.app.channel.UpdaterApiPigeonCodec
import com.bellavia.app.channel.VpnApiPigeonCodec
import com.bellavia.app.vpn.BerlogaVpnService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** Pigeon's Dart codec sends every int as int64, and Dart reads ints of either width as int. */
private fun dartInt(value: Any?): Any? = if (value is Int) value.toLong() else value

internal class DartVpnCodec : VpnApiPigeonCodec() {
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) = super.writeValue(stream, dartInt(value))
  override fun readValue(buffer: ByteBuffer): Any? = dartInt(super.readValue(buffer))
}

internal class DartMonitorCodec : MonitorApiPigeonCodec() {
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) = super.writeValue(stream, dartInt(value))
  override fun readValue(buffer: ByteBuffer): Any? = dartInt(super.readValue(buffer))
}

internal class DartUpdaterCodec : UpdaterApiPigeonCodec() {
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) = super.writeValue(stream, dartInt(value))
  override fun readValue(buffer: ByteBuffer): Any? = dartInt(super.readValue(buffer))
}

/** Idles the main looper until [done] holds, for replies posted from executors and coroutines. */
fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

/** Plays the Dart side over the engine's messenger. */
class Dart(private val messenger: BinaryMessenger) {
  /** Calls a Pigeon host API method and returns its reply list ([value] or [code, message, details]). */
  @Suppress("UNCHECKED_CAST")
  fun call(api: String, method: String, args: List<Any?>? = null): List<Any?> {
    val codec = codecOf(api)
    var reply: List<Any?>? = null
    messenger.send("dev.flutter.pigeon.berloga.$api.$method", codec.encodeMessage(args)) {
      reply = codec.decodeMessage(it) as List<Any?>
    }
    waitFor { reply != null }
    return reply!!
  }

  /** The diagnostics MethodChannel: the decoded success value, or null for not implemented. */
  fun health(method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    var done = false
    messenger.send("berloga/tunnel_health", StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))) {
      reply = it?.let { env -> StandardMethodCodec.INSTANCE.decodeEnvelope(env) }
      done = true
    }
    waitFor { done }
    return reply
  }

  /** Receives what the app sends on a Flutter API method, acknowledging each message. */
  @Suppress("UNCHECKED_CAST")
  fun listen(api: String, method: String): MutableList<List<Any?>?> {
    val got = java.util.Collections.synchronizedList(mutableListOf<List<Any?>?>())
    BasicMessageChannel(messenger, "dev.flutter.pigeon.berloga.$api.$method", codecOf(api)).setMessageHandler { message, reply ->
      got.add(message as List<Any?>?)
      reply.reply(listOf<Any?>())
    }
    return got
  }

  private fun codecOf(api: String): MessageCodec<Any?> = when {
    api.startsWith("Vpn") -> DartVpnCodec()
    api.startsWith("Monitor") -> DartMonitorCodec()
    else -> DartUpdaterCodec()
  }
}

/**
 * Android's part of VpnService.Builder, which Robolectric leaves out: the String forms of
 * addAddress/addRoute/addDnsServer need InetAddress.parseNumericAddress, and establish() gives no
 * descriptor. Records what the builder was given.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @Implementation
  fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

  @Implementation
  fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

  @Implementation
  fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

  @Implementation
  fun addAllowedApplication(packageName: String): VpnService.Builder = record("allow $packageName")

  @Implementation
  fun addDisallowedApplication(packageName: String): VpnService.Builder = record("disallow $packageName")

  @Implementation
  fun establish(): ParcelFileDescriptor {
    established += 1
    return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
  }

  @org.robolectric.annotation.RealObject
  private lateinit var real: VpnService.Builder

  private fun record(line: String): VpnService.Builder {
    given += line
    return real
  }

  companion object {
    val given: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var established = 0
  }
}

/** A tun inbound on the system stack, as the app's nodes carry it. */
const val TUN_CONFIG =
  """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],"mtu":1400,"auto_route":true,"stack":"system"}]}"""

/** Creates BerlogaVpnService and hands its control binder to bindService, as Android would. */
fun createService(): ServiceController<BerlogaVpnService> {
  val app = RuntimeEnvironment.getApplication()
  val controller = Robolectric.buildService(BerlogaVpnService::class.java).create()
  shadowOf(app).setComponentNameAndServiceForBindService(
    ComponentName(app, BerlogaVpnService::class.java),
    controller.get().onBind(Intent()),
  )
  return controller
}

/** MainActivity started and resumed, with its engine's messenger played by [Dart]. */
fun startActivity(): Pair<ActivityController<MainActivity>, Dart> {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  waitFor { true }
  return controller to Dart(controller.get().flutterEngine.dartExecutor.binaryMessenger)
}
