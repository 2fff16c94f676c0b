/*
 * Checks that the app's VPN, monitor and updater Pigeon codecs and the Dart-side codecs read each
 * other's custom types. roundTrip sends a list from the app codec to the Dart codec, then sends
 * what Dart read back the other way. Both results must equal the input. The Dart codecs widen Int
 * to Long, so every field must survive both widths.
 */
package com.bellavia.app.channel

import com.bellavia.app.DartMonitorCodec
import com.bellavia.app.DartUpdaterCodec
import com.bellavia.app.DartVpnCodec
import io.flutter.plugin.common.MessageCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every custom type the app's codecs write is read back by Dart's codecs, and the other way round. */
@RunWith(RobolectricTestRunner::class)
class PigeonCodecTest {
  /** What Dart reads from the app's message, and what the app reads from Dart's message of that. */
  private fun roundTrip(app: MessageCodec<Any?>, dart: MessageCodec<Any?>, values: List<Any?>): List<List<*>> {
    val toDart = dart.decodeMessage(app.encodeMessage(values)) as List<*>
    // The second leg starts from Dart's decoded list, not the input, so a loss on either leg
    // shows.
    return listOf(toDart, app.decodeMessage(dart.encodeMessage(toDart)) as List<*>)
  }

  @Test
  fun customTypesCrossBothWays() {
    // Mixes nulls, enums, lists and a value above the Int range.
    val vpn = listOf(
      TunnelConfig("{}", null, 1280, SplitMode.EXCLUDE, listOf("a.b"), true, "n1", "NL", "vless", CoreKind.XRAY),
      VpnStatus(VpnStage.RECONNECTING, "n2", "DE", "trojan", CoreKind.SINGBOX, 1L shl 40),
      LatencyResult("n3", 42, true), InstalledApp("c.d", "Cd"), PrepareResult(false, true), SplitMode.INCLUDE,
    )
    assertEquals(listOf(vpn, vpn), roundTrip(VpnApiPigeonCodec(), DartVpnCodec(), vpn))

    val monitor = listOf(
      AppPolicyEntry("e.f", AppPolicy.BLOCKED), MonitorSplitMode.EXCLUDE,
      LiveConnection("c1", 10123, null, "tcp", "1.2.3.4:443", "ex.test", "tls", "proxy", "vless", "r", 1, 2, 3, 4, 5, 6, true),
      ProtectionStatus(true, false, true, false, false),
    )
    assertEquals(listOf(monitor, monitor), roundTrip(MonitorApiPigeonCodec(), DartMonitorCodec(), monitor))
    // AppIcon is checked by its bytes with assertArrayEquals on both legs, since Kotlin arrays
    // compare by identity.
    roundTrip(MonitorApiPigeonCodec(), DartMonitorCodec(), listOf(AppIcon("g.h", byteArrayOf(1, 2))))
      .forEach { assertArrayEquals(byteArrayOf(1, 2), (it[0] as AppIcon).pngBytes) }

    val updater = listOf(
      ManifestVerdict(false, VerifyFailure.STALE_MANIFEST, 7, 3, true, "1.7", null, "en", listOf("x86"), listOf("u"), listOf("s"), listOf(9L), listOf("m")),
      VerifyRequest("env", "/p.apk", "x86"),
      VerifyReport(false, VerifyFailure.DOWNGRADE, "i", null, "a", 4),
      InstallReport(InstallPhase.CANCELED, true, 3, "m"),
    )
    assertEquals(listOf(updater, updater), roundTrip(UpdaterApiPigeonCodec(), DartUpdaterCodec(), updater))
  }
}
