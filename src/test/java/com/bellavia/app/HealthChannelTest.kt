/*
 * Robolectric tests of the health channel, invoked from Dart on a started MainActivity. Each test
 * seeds system state through shadows, such as networks, process exit records, settings,
 * preferences or the background journal. It then calls startActivity and uses the second element
 * of the returned pair to invoke a health method. Finally it checks the reply or the side effects.
 * The networks and exit helpers build the network list and the exit history that selfCheck and
 * exitReasons read.
 */
package com.bellavia.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.provider.Settings
import com.bellavia.app.ipc.TunnelConfigParcel
import com.bellavia.app.store.ConfigCache
import com.bellavia.app.store.Prefs
import com.bellavia.app.update.DownloadKeepAlive
import com.bellavia.app.vpn.BackgroundJournal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The diagnostics channel berloga/tunnel_health, called from Dart on a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HealthChannelTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * This shadow of the connectivity manager fakes the networks, their capabilities and the data
   * saver status.
   */
  private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))

  /** Android's networks in this order, each a list of transports and capabilities. */
  private fun networks(vararg nets: Pair<IntArray, IntArray>) {
    // Clearing first means only the networks passed in exist for the test.
    cm.clearAllNetworks()
    nets.forEachIndexed { i, (transports, capabilities) ->
      val net = ShadowNetwork.newInstance(i + 1)
      val caps = ShadowNetworkCapabilities.newInstance()
      transports.forEach { shadowOf(caps).addTransportType(it) }
      capabilities.forEach { shadowOf(caps).addCapability(it) }
      // The network is registered first, and its capabilities are attached afterwards.
      cm.addNetwork(net, null)
      cm.setNetworkCapabilities(net, caps)
    }
  }

  /**
   * The process argument is appended to the package name, so ":vpn" names the tunnel process and
   * "" names the main one. ageMs moves the timestamp into the past. RSS is fixed at 153600, which
   * exitReasons shows as 150МБ (153600 / 1024).
   */
  private fun exit(process: String, reason: Int, description: String? = null, ageMs: Long = 0) =
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName + process).setReason(reason)
        .setDescription(description).setRss(153_600).setTimestamp(System.currentTimeMillis() - ageMs).build(),
    )

  @Test
  fun vpnValidatedJudgesTheVpnNetwork() {
    // Wi-Fi is validated but the VPN network is not, and the expected reply is 0, so only the VPN
    // network decides the value.
    networks(intArrayOf(TRANSPORT_WIFI) to intArrayOf(NET_CAPABILITY_VALIDATED), intArrayOf(TRANSPORT_VPN) to intArrayOf())
    assertEquals(0, startActivity().second.health("vpnValidated"))
  }

  @Test
  fun selfCheckDescribesTheFirstNonVpnInternetNetwork() {
    // The VPN entry is skipped, and the next Wi-Fi lacks INTERNET. Cellular is the first non-VPN
    // network with INTERNET, and without NOT_METERED it reports metered. The later unmetered Wi-Fi
    // is never chosen. vpnValidated is 1 because the VPN entry carries VALIDATED.
    networks(
      intArrayOf(TRANSPORT_VPN) to intArrayOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_VALIDATED),
      intArrayOf(TRANSPORT_WIFI) to intArrayOf(NET_CAPABILITY_NOT_METERED),
      intArrayOf(TRANSPORT_CELLULAR) to intArrayOf(NET_CAPABILITY_INTERNET),
      intArrayOf(TRANSPORT_WIFI) to intArrayOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED),
    )
    // With data saver enabled, dataSaver must echo the enabled status constant.
    cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    val check = startActivity().second.health("selfCheck") as Map<*, *>
    assertEquals(listOf(1, "cellular", true, ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED),
      listOf(check["vpnValidated"], check["network"], check["metered"], check["dataSaver"]))
  }

  @Test
  fun killReasonCountsRecentTunnelKillsAndLowMemoryWinsTies() {
    // The eight-day-old exit and the main-process exit fall outside the recent tunnel kills named
    // by the test. The assertion expects four counted kills and lowmem as the reason.
    exit(":vpn", ApplicationExitInfo.REASON_LOW_MEMORY)
    exit(":vpn", ApplicationExitInfo.REASON_OTHER, "iAware freeze")
    exit(":vpn", ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
    exit(":vpn", ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
    exit(":vpn", ApplicationExitInfo.REASON_CRASH)
    exit(":vpn", ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, ageMs = 8 * 24 * 3600_000L)
    exit("", ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
    val check = startActivity().second.health("selfCheck") as Map<*, *>
    assertEquals(listOf(4, "lowmem"), listOf(check["killedByTheSystem"], check["killReason"]))
  }

  @Test
  fun backgroundLogIsNewestFirst() {
    // Entries are added as first, then second, and the reply must list second before first.
    BackgroundJournal.add(app, "first")
    BackgroundJournal.add(app, "second")
    val lines = startActivity().second.health("backgroundLog") as List<*>
    assertEquals(listOf(true, true), listOf((lines[0] as String).endsWith(" second"), (lines[1] as String).endsWith(" first")))
  }

  @Test
  fun exitReasonsNameProcessReasonAndMemory() {
    exit(":vpn", ApplicationExitInfo.REASON_LOW_MEMORY, "lmk")
    val lines = startActivity().second.health("exitReasons") as List<*>
    // The expected tail is the process suffix, the low-memory reason text, RSS 153600 shown as
    // 150МБ, and the description after a dash. The timestamp prefix is not checked.
    assertEquals(listOf(true), lines.map { (it as String).endsWith(" :vpn: нехватка памяти в системе, RSS 150МБ — lmk") })
  }

  @Test
  fun deviceAnchorDropsDegenerateIds() {
    val dart = startActivity().second
    // Each pair gives a stored ANDROID_ID and the expected anchor. Surrounding spaces are trimmed
    // and letters lowercased. The all-zero id, 9774D56D682E549C and the three-character "abc" all
    // give null.
    for ((id, anchor) in listOf(" ABCDEF0123456789 " to "abcdef0123456789", "0000000000000000" to null, "9774D56D682E549C" to null, "abc" to null)) {
      Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
      assertEquals(anchor, dart.health("deviceAnchor"))
    }
  }

  @Test
  fun openSystemSettingsStartsEachScreen() {
    val dart = startActivity().second
    // Clearing earlier starts ensures each nextStartedActivity belongs to the call just made.
    shadowOf(app).clearNextStartedActivities()
    for ((kind, action) in listOf(
      "dataSaver" to Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
      "appDetails" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
    )) {
      assertEquals(true, dart.health("openSystemSettings", kind))
      assertEquals(action, shadowOf(app).nextStartedActivity.action)
    }
    // An unknown kind returns false and starts no activity.
    assertEquals(false, dart.health("openSystemSettings", "bogus"))
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun forgetConfigClearsCacheAndAlwaysOn() {
    // Both a cached config and always-on are set, so forgetConfig has two things to clear.
    ConfigCache.save(app, TunnelConfigParcel(TUN_CONFIG, null, 1400, 0, emptyList(), false, "n1", "NL", "vless", 1))
    Prefs.setAlwaysOn(app, true)
    assertEquals(true, startActivity().second.health("forgetConfig"))
    assertFalse(ConfigCache.exists(app) || Prefs.alwaysOn(app))
  }

  @Test
  fun keepAliveShowsProgressAndStops() {
    val dart = startActivity().second
    shadowOf(app).clearStartedServices()
    // Robolectric only records started services, so each intent the app started is delivered to
    // this instance by hand.
    val service = Robolectric.buildService(DownloadKeepAlive::class.java).create()
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // Each call must return true, and the service intent it triggered is then passed to
    // onStartCommand.
    fun deliver(method: String, percent: Int?) {
      assertEquals(true, dart.health(method, percent))
      service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }
    deliver("keepAliveStart", 5)
    deliver("keepAliveProgress", 42)
    // After progress 42 the text reads 42%, because the earlier 5% notification was replaced under
    // the same id.
    assertEquals("Загрузка обновления: 42%", notifications.getNotification(DownloadKeepAlive.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    deliver("keepAliveStop", null)
    // Stop removes the notification under that id.
    assertNull(notifications.getNotification(DownloadKeepAlive.NOTIFICATION_ID))
  }
}
