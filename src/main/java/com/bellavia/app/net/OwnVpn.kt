package com.bellavia.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process

/** Whether OUR VPN tunnel is actually up (a transport-VPN network owned by this uid). */
object OwnVpn {
    fun isUp(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // A VPN owned by another app does not count, and any error answers false.
        cm.allNetworks.any { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.ownerUid == Process.myUid()
        }
    }.getOrDefault(false)
}
