/*
 * Extends Flutter's StandardMessageCodec with type tags 129 to 134 so that the updater's enums and
 * report classes can cross the channel. writeValue emits a tag byte, then the enum's raw int or
 * the object's toList. readValueOfType maps the same tag back, and any other tag falls through to
 * the base codec.
 */
package com.bellavia.app.channel

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class UpdaterApiPigeonCodec : StandardMessageCodec() {
  /**
   * Enum payloads are read as a Long and narrowed with toInt before lookup. A null payload yields
   * null rather than an enum.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (129).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          VerifyFailure.ofRaw(it.toInt())
        }
      }
      (130).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          InstallPhase.ofRaw(it.toInt())
        }
      }
      (131).toByte() -> {
        // The safe cast turns a non-list payload into null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          ManifestVerdict.fromList(it)
        }
      }
      (132).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          VerifyRequest.fromList(it)
        }
      }
      (133).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          VerifyReport.fromList(it)
        }
      }
      (134).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          InstallReport.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    // Tags here must match readValueOfType. The recursive writeValue call hands the raw value or
    // list to the base codec after the tag.
    when (value) {
      is VerifyFailure -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is InstallPhase -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is ManifestVerdict -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is VerifyRequest -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is VerifyReport -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is InstallReport -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
