package com.bellavia.app.channel

enum class AppPolicy(val raw: Int) {
  /** Route через туннель. */
  VIA_VPN(0),
  /** Обходить туннель. */
  DIRECT(1),
  /** Полностью запретить. */
  BLOCKED(2);

  companion object {
    /**
     * Returns null for any raw value outside 0..2 instead of throwing.
     */
    fun ofRaw(raw: Int): AppPolicy? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
