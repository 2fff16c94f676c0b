/*
 * Exposes the updater methods to Dart. setUp creates one BasicMessageChannel per method, named
 * after the method plus an optional suffix, and all of them share one lazily built
 * UpdaterApiPigeonCodec. Handlers for the six methods without a callback call the implementation
 * and reply at once. The three methods that take a callback reply only when the implementation
 * invokes it, so their Dart calls stay open until then. Every reply is either a one-element list
 * holding the result or a code, message, details triple.
 */
package com.bellavia.app.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Команды Dart → приложение для обновления. */
interface UpdaterHostApi {
  /**
   * Answered synchronously, so the Boolean goes back as a one-element list.
   */
  fun canRequestPackageInstalls(): Boolean
  fun openInstallUnknownAppsSettings()
  fun supportedAbis(): List<String>
  fun currentVersionCode(): Long
  fun installedSignerSha256(): String
  /**
   * Takes the manifest as a string and returns a ManifestVerdict through the callback, which may
   * run after the handler has returned.
   */
  fun verifyManifest(envelopeB64: String, callback: (Result<ManifestVerdict>) -> Unit)
  /**
   * verify and install take the same VerifyRequest type, so one request object can be checked and
   * then installed.
   */
  fun verify(request: VerifyRequest, callback: (Result<VerifyReport>) -> Unit)
  fun install(request: VerifyRequest, callback: (Result<InstallReport>) -> Unit)
  /**
   * Returns nothing; Dart receives [null] once the method returns.
   */
  fun cancelInstall()

  companion object {
    // Built on first use and shared by every channel below.
    val codec: MessageCodec<Any?> by lazy {
      UpdaterApiPigeonCodec()
    }
    /** Sets one handler per method on [binaryMessenger]; a null [api] clears them. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: UpdaterHostApi?, messageChannelSuffix: String = "") {
      // A suffix "beta" gives channel names ending in ".beta", and an empty suffix leaves the base
      // names. setUp can therefore be called once per suffix to serve several implementations.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.canRequestPackageInstalls$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The result is boxed in a list so Dart can tell a success (one element) from an
              // error (three elements).
              UpdaterApiPigeonUtils.wrapResult(api.canRequestPackageInstalls())
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.openInstallUnknownAppsSettings$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.openInstallUnknownAppsSettings()
              // Void methods still reply with [null], so the Dart call completes.
              UpdaterApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.supportedAbis$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The list itself becomes the single element, so the reply is a list nested inside a
              // one-element list.
              UpdaterApiPigeonUtils.wrapResult(api.supportedAbis())
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.currentVersionCode$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              UpdaterApiPigeonUtils.wrapResult(api.currentVersionCode())
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.installedSignerSha256$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              UpdaterApiPigeonUtils.wrapResult(api.installedSignerSha256())
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.verifyManifest$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val envelopeB64Arg = args[0] as String
            // The handler returns without replying; the reply is sent from inside this callback.
            api.verifyManifest(envelopeB64Arg) { result: Result<ManifestVerdict> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(UpdaterApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                // A successful verdict is wrapped as [verdict], and the channel codec then encodes
                // it.
                reply.reply(UpdaterApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.verify$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The request must already be a decoded VerifyRequest, so Dart must send it with the
            // codec's tag for that class; otherwise this cast throws.
            val requestArg = args[0] as VerifyRequest
            api.verify(requestArg) { result: Result<VerifyReport> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(UpdaterApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(UpdaterApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.install$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as VerifyRequest
            // If the implementation never calls this callback, the Dart install call never
            // completes.
            api.install(requestArg) { result: Result<InstallReport> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(UpdaterApiPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(UpdaterApiPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.berloga.UpdaterHostApi.cancelInstall$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // Because install replies from its callback, this channel can deliver cancelInstall
              // while an install reply is still pending, as long as install itself has returned.
              api.cancelInstall()
              UpdaterApiPigeonUtils.wrapResult(null)
            } catch (exception: Throwable) {
              UpdaterApiPigeonUtils.wrapError(exception)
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
