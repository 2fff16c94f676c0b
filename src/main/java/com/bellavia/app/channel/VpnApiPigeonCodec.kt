/*
 * Extends StandardMessageCodec with the VPN channel's enums and data classes. Each value goes out
 * as one tag byte from 129 to 136, followed by either the enum's raw Int or the object's toList().
 * Reading reverses this by tag, rebuilding enums through ofRaw and objects through fromList. The
 * tags start at 129, clear of the type bytes the base codec uses for its own values, and anything
 * without one of these tags goes to the base class.
 */
package com.bellavia.app.channel

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class VpnApiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Tags 129–136 pair with writeValue below; any other tag goes to the base codec.
    return when (type) {
      (129).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          CoreKind.ofRaw(it.toInt())
        }
      }
      (130).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          VpnStage.ofRaw(it.toInt())
        }
      }
      (131).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          // For example, SplitMode.EXCLUDE is written as byte 131 followed by 2, and reading 131
          // then 2 gives EXCLUDE back. A raw 3 gives null.
          SplitMode.ofRaw(it.toInt())
        }
      }
      (132).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // A payload that is not a list decodes to null rather than throwing.
          TunnelConfig.fromList(it)
        }
      }
      (133).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          VpnStatus.fromList(it)
        }
      }
      (134).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          LatencyResult.fromList(it)
        }
      }
      (135).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          InstalledApp.fromList(it)
        }
      }
      (136).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PrepareResult.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is CoreKind -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is VpnStage -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is SplitMode -> {
        stream.write(131)
        writeValue(stream, value.raw)
      }
      is TunnelConfig -> {
        stream.write(132)
        // The list goes back through writeValue, so any element of a tagged type inside it is
        // tagged as well.
        writeValue(stream, value.toList())
      }
      is VpnStatus -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is LatencyResult -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is InstalledApp -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is PrepareResult -> {
        // This tag must equal the one readValueOfType matches for PrepareResult; otherwise the
        // value decodes as another type or not at all.
        stream.write(136)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
