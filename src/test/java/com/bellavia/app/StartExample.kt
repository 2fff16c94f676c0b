package com.bellavia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, outside the default test run: Robolectric plays Android and starts MainActivity with
 * the Flutter stand-in; Dart's side asks VpnHostApi.getStatus and the diagnostics selfCheck.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val (_, dart) = startActivity()
    println("VpnHostApi.getStatus -> " + dart.call("VpnHostApi", "getStatus"))
    println("berloga/tunnel_health selfCheck -> " + dart.health("selfCheck"))
  }
}
