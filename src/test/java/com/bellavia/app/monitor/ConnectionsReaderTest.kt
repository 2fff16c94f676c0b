/*
 * Runs ConnectionsReader against a real libbox command server and client in one process. The test
 * puts rows into the server's connection table, the client delivers the resulting ConnectionEvents
 * to the reader, and the test checks the snapshot list the reader hands to its callback. The first
 * test pins which rows count as leaked. The second pins the 200-row cap, the order by upload bytes
 * and what a closed connection does to the list.
 */
package com.bellavia.app.monitor

import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** ConnectionsReader fed with the libbox stand-in's connection events, as the monitor's client gets them. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsReaderTest {
  /**
   * Volatile because the reader's callback writes it while waitFor polls it on the test thread.
   */
  @Volatile private var rows = emptyList<ConnectionSnapshot>()
  /**
   * Each delivery replaces rows whole with the callback's list; the callback ignores its second
   * argument.
   */
  private val reader = ConnectionsReader(RuntimeEnvironment.getApplication()) { list, _ -> rows = list }

  /**
   * A dynamic proxy for any libbox handler interface: only writeConnectionEvents does anything,
   * forwarding its event batch to the reader, and every other call returns null.
   */
  private inline fun <reified T> handler(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
    if (m.name == "writeConnectionEvents") reader.onConnectionEvents(a[0] as ConnectionEvents)
    null
  } as T

  /**
   * Declared before the init block, so Kotlin runs this first and the server is already started
   * when the client below connects.
   */
  private val core = Libbox.newCommandServer(handler(), handler()).also { it.start() }
  init { Libbox.newCommandClient(handler(), CommandClientOptions().apply { addCommand(4) }).connect() }

  @After
  fun close() = core.close()

  private fun put(id: String, dst: String, bytes: Long = 1, src: String? = "10.0.0.2:40000", type: String = "direct", rule: String = "") =
    core.putConnection(id, "tcp", src, dst, null, null, type, type, rule, bytes, 0)

  @Test
  fun leakCandidatesAreDirectToPublicFromAKnownOwner() {
    put("public", "203.0.113.5:443")
    put("v6", "[2001:db8::1]:443", src = "[fd00::2]:40000")
    put("allowed", "203.0.113.5:443", rule = "geoip-ru")
    put("private", "192.168.1.10:80")
    put("cgnat", "100.64.0.1:80")
    put("owner", "203.0.113.5:443", src = null)
    put("proxied", "203.0.113.5:443", type = "vless")
    waitFor { rows.size == 7 }
    assertEquals(mapOf("public" to true, "v6" to true, "allowed" to false, "private" to false, "cgnat" to false, "owner" to false, "proxied" to false),
      rows.associate { it.id to it.leaked })
  }

  @Test
  fun keepsTheBiggest200ByTrafficAndDropsClosedRows() {
    // Rows c1..c201 carry 1..201 upload bytes. With a cap of 200 the smallest row, c1, is cut,
    // which leaves 201 down to 2.
    for (i in 1..201) put("c$i", "10.1.0.1:80", i.toLong())
    waitFor { rows.firstOrNull()?.upBytes == 201L }
    assertEquals((201L downTo 2L).toList(), rows.map { it.upBytes })
    // Closing c201 brings c1 back, giving 200 down to 1, so the list is rebuilt from the whole
    // table rather than only trimmed.
    core.closeConnection("c201")
    waitFor { rows.firstOrNull()?.upBytes == 200L }
    assertEquals((200L downTo 1L).toList(), rows.map { it.upBytes })
  }
}
