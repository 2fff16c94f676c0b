package com.bellavia.app.channel

/**
 * Статус установки одного APK-обновления.
 *
 * [phase] — точная фаза (см. [InstallPhase]); [terminal] — дошли ли до конца.
 * [legacyStatus] — сырой числовой статус.
 * При [InstallPhase.FAILED] причина в [message].
 */
data class InstallReport (
  val phase: InstallPhase,
  val terminal: Boolean,
  val legacyStatus: Long,
  val message: String? = null
) {
  /**
   * The order is phase, terminal, legacyStatus, message; fromList reads the same indices, so both
   * must change together.
   */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      phase,
      terminal,
      legacyStatus,
      message,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): InstallReport {
      val phase = pigeonVar_list[0] as InstallPhase
      val terminal = pigeonVar_list[1] as Boolean
      // Slot 2 must hold a Long; an Int there fails this cast.
      val legacyStatus = pigeonVar_list[2] as Long
      val message = pigeonVar_list[3] as String?
      return InstallReport(phase, terminal, legacyStatus, message)
    }
  }
}
