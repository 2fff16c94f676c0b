/*
 * Drives SingBoxCore with a proxied PlatformInterface whose openTun can be made to fail, and moves
 * Robolectric's clock to test the one-way traffic health rule. Health turns false once upload
 * without download has lasted past a limit between 44 and 46 seconds, and download growth clears
 * it. A TUN open failure on the system or mixed stack gets one retry on gvisor, whose own failure
 * is thrown.
 */
package com.bellavia.app.core

import com.bellavia.app.TUN_CONFIG
import com.bellavia.app.waitFor
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.PlatformInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** SingBoxCore over the libbox stand-in; its clock is Robolectric's (the package is instrumented). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bellavia.app.core"])
class SingBoxCoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private var tunOpens = 0
  private var failingOpens = 0
  /**
   * Every method but openTun returns null; openTun counts calls, throws while the count is at most
   * failingOpens, then returns 0.
   */
  private val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformInterface::class.java)) { _, method, _ ->
    if (method.name != "openTun") null
    else if (++tunOpens <= failingOpens) throw IllegalStateException("TUN busy") else 0
  } as PlatformInterface

  @Test
  fun uploadWithoutDownloadFor45sIsUnhealthyUntilDownloadGrows() {
    val samples = AtomicInteger()
    val core = SingBoxCore(app, platform) { _, _, _, _ -> samples.incrementAndGet() }
    core.start(TUN_CONFIG)
    // At least one sample is taken before traffic is added.
    waitFor { samples.get() > 0 }
    val server = CommandServer.running()!!
    server.addTraffic(20_000, 0)
    waitFor { core.oneWaySuspected() }
    ShadowSystemClock.advanceBy(Duration.ofSeconds(44))
    assertTrue(core.isHealthy())
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    assertFalse(core.isHealthy())
    server.addTraffic(0, 5_000)
    waitFor { !core.oneWaySuspected() }
    assertTrue(core.isHealthy())
    core.stop()
  }

  @Test
  fun tunFailureOnSystemOrMixedStackRetriesOnGvisorOnly() {
    for (stack in listOf("system", "mixed")) {
      tunOpens = 0
      failingOpens = 1
      val core = SingBoxCore(app, platform) { _, _, _, _ -> }
      core.start(TUN_CONFIG.replace("system", stack))
      // One failed open plus the gvisor retry.
      assertEquals(2, tunOpens)
      assertEquals("gvisor", ActiveStack.read(app))
      assertTrue(core.isHealthy())
      core.stop()
    }
    // failingOpens is still 1 from the loop, so this first open fails and no retry follows.
    tunOpens = 0
    val gvisor = SingBoxCore(app, platform) { _, _, _, _ -> }
    assertThrows(IllegalStateException::class.java) { gvisor.start(TUN_CONFIG.replace("system", "gvisor")) }
    assertEquals(1, tunOpens)
    assertFalse(gvisor.isHealthy())
  }
}
