/*
 * Sends connection events from the app to Dart over a BasicMessageChannel and reports the Dart
 * side's answer through a Result callback. A new channel object is built on every call, always
 * under the same name.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** События монитора приложение → Dart. */
@Suppress("FunctionName")
class MonitorFlutterApi(
  private val binaryMessenger: BinaryMessenger,
  private val messageChannelSuffix: String = ""
) {
  companion object {
    val codec: MessageCodec<Any?> by lazy {
      MonitorApiPigeonCodec()
    }
  }
  fun onConnections(connectionsArg: List<LiveConnection>, leakDetectedArg: Boolean, callback: (Result<Unit>) -> Unit)
  {
    // A suffix "x" gives ".x" at the end of the channel name, and an empty suffix adds nothing.
    // This lets several instances use separate channels.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.MonitorFlutterApi.onConnections$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(connectionsArg, leakDetectedArg)) {
      // A reply list with more than one element is an error triple of code, message and details,
      // and a shorter list means success. Any reply that is not a list, such as null, becomes the
      // channel-error failure.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(MonitorApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
