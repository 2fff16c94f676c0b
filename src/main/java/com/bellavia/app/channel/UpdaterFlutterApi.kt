package com.bellavia.app.channel

import y1.a_2
import y1.b_2

@Suppress("FunctionName")
class UpdaterFlutterApi(
  private val binaryMessenger: b_2,
  private val messageChannelSuffix: String = ""
) {
  companion object {
    val codec: y1.h_2<Any?> by lazy {
      UpdaterApiPigeonCodec()
    }
  }
  fun onInstallPhase(reportArg: InstallReport, callback: (Result<Unit>) -> Unit)
  {
    // The suffix is joined with a dot only when non-empty: "a" gives "...onInstallPhase.a".
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.UpdaterFlutterApi.onInstallPhase$separatedMessageChannelSuffix"
    val channel = a_2(binaryMessenger, channelName, codec)
    channel.d(listOf(reportArg)) {
      if (it is List<*>) {
        // A reply list longer than one is an error of code, message and details; it[2] is read, so
        // it needs three elements.
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // A reply that isn't a list is treated as a connection failure.
        callback(Result.failure(createConnectionError(channelName)))
      }
    }
  }
}
