/*
 * Maps split-tunnel modes to fixed raw numbers; ofRaw returns null for an unknown number.
 */
package com.bellavia.app.channel

/** Режим split tunnel. */
enum class SplitMode(val raw: Int) {
  OFF(0),
  INCLUDE(1),
  EXCLUDE(2);

  companion object {
    fun ofRaw(raw: Int): SplitMode? = values().firstOrNull { it.raw == raw }
  }
}
