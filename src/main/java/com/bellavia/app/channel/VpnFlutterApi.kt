/*
 * Sends tunnel events from the app to Dart, one named channel per event. Each call builds its
 * channel name from a fixed prefix, the method name and an optional suffix. It then opens a
 * BasicMessageChannel with the shared codec and sends its arguments as a positional list. Every
 * method decodes the reply the same way. A list longer than one element is an error of code,
 * message and details, and a shorter list is success. Anything else, such as a null reply, becomes
 * a connection error that names the channel. The calls keep no state between them and need no
 * order.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** События туннеля приложение → Dart. */
@Suppress("FunctionName")
class VpnFlutterApi(
  private val binaryMessenger: BinaryMessenger,
  private val messageChannelSuffix: String = ""
) {
  companion object {
    /**
     * One codec is shared by every event channel and built lazily on first access.
     */
    val codec: MessageCodec<Any?> by lazy {
      VpnApiPigeonCodec()
    }
  }
  fun onStage(statusArg: VpnStatus, callback: (Result<Unit>) -> Unit)
  {
    // The suffix lets several instances use separate channels: with suffix "a" the name ends in
    // ".onStage.a", and an empty suffix adds nothing.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onStage$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The receiver unpacks arguments by position from a list, here a list of one element.
    channel.send(listOf(statusArg)) {
      if (it is List<*>) {
        // An error reply holds code, message and details in that order, and details may be null.
        // This is the layout that VpnApiPigeonUtils.wrapError produces on the host side.
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // A reply that is not a list is reported as a channel error naming the channel. This
        // includes null, which Flutter returns when nothing on the Dart side handles this name.
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  fun onTraffic(txBytesArg: Long, rxBytesArg: Long, txRateArg: Long, rxRateArg: Long, callback: (Result<Unit>) -> Unit)
  {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onTraffic$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The order is fixed: sent bytes, received bytes, send rate, receive rate. The receiver reads
    // them by position, so reordering here silently swaps the values.
    channel.send(listOf(txBytesArg, rxBytesArg, txRateArg, rxRateArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  fun onError(codeArg: String, messageArg: String, fatalArg: Boolean, callback: (Result<Unit>) -> Unit)
  {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onError$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // fatalArg travels as the third element, after the code and the message.
    channel.send(listOf(codeArg, messageArg, fatalArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  fun onLatency(resultArg: LatencyResult, callback: (Result<Unit>) -> Unit)
  {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onLatency$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(resultArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  fun onNetworkChange(networkArg: String, connectedArg: Boolean, callback: (Result<Unit>) -> Unit)
  {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onNetworkChange$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(networkArg, connectedArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  fun onRevoked(callback: (Result<Unit>) -> Unit)
  {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.berloga.VpnFlutterApi.onRevoked$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // This event has no arguments, so the message itself is null rather than an empty list.
    channel.send(null) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(VpnApiPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
