/*
 * Round-trips a TunnelConfigParcel through ConfigCache, once with and once without the Xray
 * config. A truncated cache file then loads as null instead of throwing.
 */
package com.bellavia.app.store

import com.bellavia.app.ipc.TunnelConfigParcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigCacheTest {
  @Test
  fun everyFieldComesBackAndABrokenFileGivesNull() {
    val app = RuntimeEnvironment.getApplication()
    val config = TunnelConfigParcel("{\"log\":{}}", "{\"x\":1}", 1280, 2, listOf("org.a", "org.b"), true, "n7", "DE", "trojan", 2)
    // The second save overwrites the first, so load must return the copy with a null Xray config.
    for (saved in listOf(config, config.copy(xrayConfigJson = null))) {
      ConfigCache.save(app, saved)
      assertEquals(saved, ConfigCache.load(app))
    }
    // Writes JSON cut off mid-object to the path ConfigCache reads.
    File(app.filesDir, "berloga/last_config.json").writeText("{\"mtu\":1400")
    assertNull(ConfigCache.load(app))
  }
}
