/*
 * Sends an InstallReport from native code to the Flutter side. Each call opens a
 * BasicMessageChannel named after the method plus an optional suffix, encodes the report with the
 * shared codec, and turns the reply into a Kotlin Result for the callback.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

@Suppress("FunctionName")
class UpdaterFlutterApi(
  private val binaryMessenger: BinaryMessenger,
  private val messageChannelSuffix: String = ""
) {
  companion object {
    val codec: MessageCodec<Any?> by lazy {
      UpdaterApiPigeonCodec()
    }
  }
  fun onInstallPhase(reportArg: InstallReport, callback: (Result<Unit>) -> Unit)
  {
    // A suffix "x" gives a channel name ending in ".x". An empty suffix leaves the base name.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.UpdaterFlutterApi.onInstallPhase$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(reportArg)) {
      // A reply list with more than one item is read as a code, message and details error. Any
      // non-list reply is reported as a connection error.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(UpdaterApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
