/*
 * Gives each core kind a fixed integer.
 */
package com.bellavia.app.channel

/** Тип ядра. */
enum class CoreKind(val raw: Int) {
  XRAY(0),
  SINGBOX(1);

  companion object {
    /**
     * An unknown raw value, such as 2, returns null.
     */
    fun ofRaw(raw: Int): CoreKind? = values().firstOrNull { it.raw == raw }
  }
}
