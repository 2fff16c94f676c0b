/*
 * Extends StandardMessageCodec with the monitor channel's own enums and data classes by prefixing
 * each value with a one-byte tag. writeValue picks the tag from the value's class, then writes
 * either the enum's raw Int or the object's toList(). readValueOfType reads the tag, decodes the
 * following value with the base codec, and rebuilds the type through ofRaw or fromList. Any value
 * without one of these tags passes through to the base class unchanged.
 */
package com.bellavia.app.channel

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class MonitorApiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Tags 129–134 pair with writeValue below; any other tag goes to the base codec.
    return when (type) {
      (129).toByte() -> {
        // An unknown raw number makes ofRaw return null, so the decoded value is null rather than
        // an error.
        return (readValue(buffer) as Long?)?.let {
          AppPolicy.ofRaw(it.toInt())
        }
      }
      (130).toByte() -> {
        return (readValue(buffer) as Long?)?.let {
          MonitorSplitMode.ofRaw(it.toInt())
        }
      }
      (131).toByte() -> {
        // The as? cast yields null for a payload that is not a list, so a malformed entry decodes
        // to null here instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          AppPolicyEntry.fromList(it)
        }
      }
      (132).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          AppIcon.fromList(it)
        }
      }
      (133).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          LiveConnection.fromList(it)
        }
      }
      (134).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ProtectionStatus.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is AppPolicy -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is MonitorSplitMode -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is AppPolicyEntry -> {
        stream.write(131)
        // Writing the list goes back through this same method, so any element of a tagged type
        // inside it gets its own tag too.
        writeValue(stream, value.toList())
      }
      is AppIcon -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is LiveConnection -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is ProtectionStatus -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
