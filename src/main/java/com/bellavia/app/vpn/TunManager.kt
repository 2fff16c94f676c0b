package com.bellavia.app.vpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import com.bellavia.app.split.SplitState
import com.bellavia.app.split.SplitTunnelManager

import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions

import java.net.InetAddress

/**
 * Создаёт TUN-интерфейс через VpnService по опциям libbox.
 *
 * На VpnService.Builder вешается следующее:
 *   • addAddress — адреса интерфейса IPv4/IPv6;
 *   • addRoute — маршруты из опций, либо default (0.0.0.0/0, ::/0), если их нет;
 *   • excludeRoute — исключения маршрутов (Android 13+);
 *   • addDnsServer — DNS-серверы из опций;
 *   • split-tunneling через SplitTunnelManager.
 */
object TunManager {

  private const val TAG = "BerlogaTunManager"
  private const val SESSION = "Берлога"

  /**
   * Установить VPN-интерфейс. [thisAppInTun] — включать ли само приложение в TUN.
   */
  fun establish(
    service: BerlogaVpnService,
    options: TunOptions,
    split: SplitState,
    thisAppInTun: Boolean
  ): ParcelFileDescriptor {
    val builder = service.Builder()
      .setSession(SESSION)
      .setMtu(options.mtu)

    // Адреса интерфейса IPv4/IPv6.
    addPrefixes(options.inet4Address) { address, prefix -> builder.addAddress(address, prefix) }
    addPrefixes(options.inet6Address) { address, prefix -> builder.addAddress(address, prefix) }

    // Маршруты из опций; если ни один не добавился — default-маршрут.
    if (options.autoRoute) {
      val v4Routed = addPrefixes(options.inet4RouteAddress) { address, prefix ->
        builder.addRoute(address, prefix)
      }
      if (!v4Routed) builder.addRoute("0.0.0.0", 0)

      val v6Routed = addPrefixes(options.inet6RouteAddress) { address, prefix ->
        builder.addRoute(address, prefix)
      }
      // Wrapped so that a rejected IPv6 default route does not abort establish.
      if (!v6Routed) runCatching { builder.addRoute("::", 0) }.getOrNull()

      // Android 13+: исключения маршрутов из опций.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // excludeRoute and IpPrefix exist only from Android 13. Exclusions apply only when
        // autoRoute is set.
        excludePrefixes(builder, options.inet4RouteExcludeAddress)
        excludePrefixes(builder, options.inet6RouteExcludeAddress)
      }
    }

    // DNS-серверы TUN.
    runCatching {
      // An exception ends the whole loop, and servers added before it remain. Null or empty
      // entries are skipped.
      val dnsServers = options.dnsServerAddress
      if (dnsServers != null) {
        while (dnsServers.hasNext()) {
          val dns = dnsServers.next()
          if (!dns.isNullOrEmpty()) builder.addDnsServer(dns)
        }
      }
    }

    // Split-tunneling.
    SplitTunnelManager.configure(
      service,
      builder,
      split,
      toList(options.includePackage),
      toList(options.excludePackage),
      thisAppInTun
    )

    builder.setMetered(false)

    // establish() возвращает null, если нет согласия на VPN или TUN занят.
    val fd = builder.establish()
      ?: throw IllegalStateException("VpnService.establish() вернул null (нет согласия VPN или TUN занят)")
    Log.i(
      TAG,
      "TUN установлен: mtu=${options.mtu}, fd=${fd.fd}, приложение внутри TUN=$thisAppInTun"
    )
    return fd
  }

  /** Применяет [add] к каждому префиксу; true, если хотя бы один добавлен без ошибки. */
  private inline fun addPrefixes(iterator: RoutePrefixIterator?, add: (String, Int) -> Unit): Boolean {
    // Null counts as nothing added, so the caller falls back to the default route.
    if (iterator == null) return false
    var added = false
    while (iterator.hasNext()) {
      val prefix = iterator.next()
      // A rejected prefix is skipped, and the rest of the iterator is still processed.
      if (runCatching { add(prefix.address(), prefix.prefix()) }.isSuccess) {
        added = true
      }
    }
    return added
  }

  private fun excludePrefixes(builder: VpnService.Builder, iterator: RoutePrefixIterator?) {
    if (iterator == null) return
    while (iterator.hasNext()) {
      val prefix = iterator.next()
      runCatching {
        builder.excludeRoute(
          IpPrefix(
            InetAddress.getByName(prefix.address()),
            prefix.prefix()
          )
        )
      }
    }
  }

  private fun toList(iterator: StringIterator?): List<String> {
    // Null yields an empty list.
    if (iterator == null) return emptyList()
    val list = mutableListOf<String>()
    while (iterator.hasNext()) {
      list.add(iterator.next())
    }
    return list
  }
}
