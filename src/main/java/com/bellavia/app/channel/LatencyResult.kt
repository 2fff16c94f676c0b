package com.bellavia.app.channel

data class LatencyResult (
  /** id узла, к которому относится измерение. */
  val nodeId: String,
  /** Задержка в ms. */
  val rttMs: Long,
  /** Успешно ли измерение. */
  val ok: Boolean
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      nodeId,
      rttMs,
      ok,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): LatencyResult {
      val nodeId = pigeonVar_list[0] as String
      // rttMs must arrive as a Long; a boxed Int fails this cast even for small values.
      val rttMs = pigeonVar_list[1] as Long
      val ok = pigeonVar_list[2] as Boolean
      return LatencyResult(nodeId, rttMs, ok)
    }
  }
}
