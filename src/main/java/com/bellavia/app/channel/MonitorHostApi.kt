/*
 * Lets Dart call into the app for the connection monitor and app policies. setUp registers one
 * BasicMessageChannel per interface method, named after the method plus an optional suffix. All of
 * these channels use the shared, lazily built MonitorApiPigeonCodec. Each handler unpacks the
 * argument list by position, calls the matching MonitorHostApi method, and replies with a
 * one-element list on success or a code, message, details triple on failure.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Команды Dart → приложение для монитора соединений и политик. */
interface MonitorHostApi {
  fun setConnectionMonitor(wanted: Boolean)
  /**
   * Answers through the callback rather than a return value, so the Dart call waits until the
   * implementation invokes it.
   */
  fun getConnections(callback: (Result<List<LiveConnection>>) -> Unit)
  fun closeConnection(id: String)
  fun getProtectionStatus(): ProtectionStatus
  fun openVpnSettings()
  fun applyAppPolicies(defaultPolicy: AppPolicy, mode: MonitorSplitMode, tunnelPackages: List<String>, entries: List<AppPolicyEntry>)
  fun getAppIcon(packageName: String, callback: (Result<AppIcon>) -> Unit)

  companion object {
    // Created on first use and shared by every channel that setUp registers. MonitorFlutterApi
    // holds its own separate instance.
    val codec: MessageCodec<Any?> by lazy {
      MonitorApiPigeonCodec()
    }
    /** Sets one handler per method on [binaryMessenger]; a null [api] clears them. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: MonitorHostApi?, messageChannelSuffix: String = "") {
      // A suffix "second" gives channel names ending in ".second", and an empty suffix leaves the
      // base names. Two setUp calls with different suffixes can therefore serve two
      // implementations at once.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.setConnectionMonitor$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Arguments arrive as a list in parameter order, so index 0 is the first parameter.
            val wantedArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setConnectionMonitor(wantedArg)
              // Methods without a result still reply with [null], so Dart knows the call has
              // finished.
              MonitorApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              // Exceptions from the implementation become a [code, message, details] reply instead
              // of escaping the handler.
              MonitorApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.getConnections$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The handler returns without replying; the reply is sent later, from inside the
          // callback passed to getConnections.
          channel.setMessageHandler { _, reply ->
            api.getConnections { result: Result<List<LiveConnection>> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(MonitorApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                // A successful result holding null is sent as [null], the same shape as a void
                // success.
                reply.reply(MonitorApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.closeConnection$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val idArg = args[0] as String
            val wrapped: List<Any?> = try {
              api.closeConnection(idArg)
              MonitorApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              MonitorApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.getProtectionStatus$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The status object is wrapped as it is, and the codec's writeValue then tags it and
              // writes its five fields.
              MonitorApiPigeonUtils.wrapResult(api.getProtectionStatus())
            } catch (exception: Throwable) {
              MonitorApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.openVpnSettings$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.openVpnSettings()
              MonitorApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              MonitorApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.applyAppPolicies$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Both values must already be decoded enums. An unknown raw value decodes to null, and
            // this non-null cast then throws.
            val defaultPolicyArg = args[0] as AppPolicy
            val modeArg = args[1] as MonitorSplitMode
            // The List casts check only the List type; the element types are not checked until the
            // implementation reads them.
            val tunnelPackagesArg = args[2] as List<String>
            val entriesArg = args[3] as List<AppPolicyEntry>
            val wrapped: List<Any?> = try {
              api.applyAppPolicies(defaultPolicyArg, modeArg, tunnelPackagesArg, entriesArg)
              MonitorApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              MonitorApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.MonitorHostApi.getAppIcon$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val packageNameArg = args[0] as String
            // Like getConnections, this replies from the callback, so the icon or error reaches
            // Dart only when the implementation calls it.
            api.getAppIcon(packageNameArg) { result: Result<AppIcon> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(MonitorApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(MonitorApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
