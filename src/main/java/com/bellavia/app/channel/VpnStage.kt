package com.bellavia.app.channel

/** Стадия туннеля; raw — те же коды, что у VpnStatusParcel. */
enum class VpnStage(val raw: Int) {
  IDLE(0),
  PREPARING(1),
  CONNECTING(2),
  CONNECTED(3),
  RECONNECTING(4),
  STOPPING(5),
  ERROR(6);

  companion object {
    fun ofRaw(raw: Int): VpnStage? = values().firstOrNull { it.raw == raw }
  }
}
