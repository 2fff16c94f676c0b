/*
 * Declares the commands Dart can send for the tunnel and binds each one to its own message
 * channel. For each of the thirteen interface methods, setUp registers a handler under a name
 * built from a fixed prefix, the method name and an optional suffix. Passing a null api removes
 * those handlers instead. Handlers read incoming arguments from a list by position and cast them
 * to their types. Methods with a callback reply only when the implementation invokes it, so the
 * reply can come later. Plain methods run inside a try block and reply at once. Either way, the
 * reply is a result list or an error list from VpnApiPigeonUtils.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Команды Dart → приложение для туннеля. */
interface VpnHostApi {
  /**
   * This method is asynchronous: the handler replies only when the callback is invoked, with the
   * PrepareResult as the single element.
   */
  fun prepare(callback: (Result<PrepareResult>) -> Unit)
  fun start(config: TunnelConfig, callback: (Result<Unit>) -> Unit)
  fun switchNode(config: TunnelConfig, callback: (Result<Unit>) -> Unit)
  fun stop(callback: (Result<Unit>) -> Unit)
  /**
   * This method is synchronous: the returned value is sent straight back, and a thrown exception
   * becomes an error reply.
   */
  fun getStatus(): VpnStatus
  /**
   * The whole list of results goes back as the single element of the reply.
   */
  fun urlTest(nodeIds: List<String>, callback: (Result<List<LatencyResult>>) -> Unit)
  fun setAlwaysOn(enabled: Boolean)
  fun setKillSwitch(enabled: Boolean)
  fun applySplitTunnel(mode: SplitMode, packages: List<String>)
  fun listInstalledApps(): List<InstalledApp>
  fun isIgnoringBatteryOptimizations(): Boolean
  fun requestIgnoreBatteryOptimizations()
  fun openOemAutoStartSettings()

  companion object {
    // One lazily built codec is shared by all channels registered here. The handlers cast its
    // decoded arguments to types such as TunnelConfig and SplitMode, so it has to produce them.
    val codec: MessageCodec<Any?> by lazy {
      VpnApiPigeonCodec()
    }
    /** Sets one handler per method on [binaryMessenger]; a null [api] clears them. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: VpnHostApi?, messageChannelSuffix: String = "") {
      // With suffix "x" the start channel becomes "...VpnHostApi.start.x". The sender must use the
      // same suffix to reach these handlers.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block keeps its channel local, so the thirteen registrations do not share
      // variables.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.prepare$separatedMessageChannelSuffix", codec)
        if (api != null) {
          // The message is ignored because prepare takes no arguments.
          channel.setMessageHandler { _, reply ->
            api.prepare { result: Result<PrepareResult> ->
              val error = result.exceptionOrNull()
              // Only a failed Result carries an exception. A success goes out as its value wrapped
              // in a one-element list.
              if (error != null) {
                reply.reply(VpnApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(VpnApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          // Clearing the handler stops this channel from answering, so a sender then receives a
          // null reply.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.start$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Element 0 of the argument list is the config. The cast happens before the api is
            // called and outside the callback.
            val configArg = args[0] as TunnelConfig
            api.start(configArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(VpnApiPigeonUtils.wrapError(error))
              } else {
                // A Unit result is sent as a single null, so Dart still receives a one-element
                // success list.
                reply.reply(VpnApiPigeonUtils.wrapResult(null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.switchNode$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val configArg = args[0] as TunnelConfig
            // This has the same shape as start: the config is the only argument, and success
            // replies with a single null.
            api.switchNode(configArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(VpnApiPigeonUtils.wrapError(error))
              } else {
                reply.reply(VpnApiPigeonUtils.wrapResult(null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.stop$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.stop { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(VpnApiPigeonUtils.wrapError(error))
              } else {
                reply.reply(VpnApiPigeonUtils.wrapResult(null))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.getStatus$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The call runs synchronously inside the handler, and its value or exception is
              // wrapped before the single reply.
              VpnApiPigeonUtils.wrapResult(api.getStatus())
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.urlTest$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Element 0 is the list of node ids. The reply later holds the list of LatencyResult
            // as its only element.
            val nodeIdsArg = args[0] as List<String>
            api.urlTest(nodeIdsArg) { result: Result<List<LatencyResult>> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(VpnApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(VpnApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.setAlwaysOn$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val enabledArg = args[0] as Boolean
            // The call returns nothing, so success is a one-element list holding null.
            val wrapped: List<Any?> = try {
              api.setAlwaysOn(enabledArg)
              VpnApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.setKillSwitch$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val enabledArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.setKillSwitch(enabledArg)
              VpnApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.applySplitTunnel$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Two positional arguments: element 0 is the mode and element 1 is the package names.
            val modeArg = args[0] as SplitMode
            val packagesArg = args[1] as List<String>
            val wrapped: List<Any?> = try {
              api.applySplitTunnel(modeArg, packagesArg)
              VpnApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.listInstalledApps$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              VpnApiPigeonUtils.wrapResult(api.listInstalledApps())
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.isIgnoringBatteryOptimizations$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The Boolean answer becomes the single element of the reply.
              VpnApiPigeonUtils.wrapResult(api.isIgnoringBatteryOptimizations())
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.requestIgnoreBatteryOptimizations$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.requestIgnoreBatteryOptimizations()
              VpnApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.VpnHostApi.openOemAutoStartSettings$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.openOemAutoStartSettings()
              VpnApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              VpnApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
