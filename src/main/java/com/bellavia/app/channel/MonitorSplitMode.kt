package com.bellavia.app.channel

/** Режим split tunnel в политиках монитора. */
enum class MonitorSplitMode(val raw: Int) {
  OFF(0),
  INCLUDE(1),
  EXCLUDE(2);

  companion object {
    fun ofRaw(raw: Int): MonitorSplitMode? = values().firstOrNull { it.raw == raw }
  }
}
