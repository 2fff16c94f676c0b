/*
 * Holds five protection flags and carries them across the monitor channel as a positional list.
 * toList writes the flags and fromList reads them in the same order.
 */
package com.bellavia.app.channel

/** Состояние защиты для монитора. */
data class ProtectionStatus (
  val alwaysOn: Boolean,
  val lockdown: Boolean,
  val prepared: Boolean,
  val killSwitch: Boolean,
  val batteryIgnored: Boolean
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      alwaysOn,
      lockdown,
      prepared,
      killSwitch,
      batteryIgnored,
    )
  }

  companion object {
    /**
     * Needs at least five non-null Boolean elements; a missing or null element makes fromList
     * throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): ProtectionStatus {
      val alwaysOn = pigeonVar_list[0] as Boolean
      val lockdown = pigeonVar_list[1] as Boolean
      val prepared = pigeonVar_list[2] as Boolean
      val killSwitch = pigeonVar_list[3] as Boolean
      val batteryIgnored = pigeonVar_list[4] as Boolean
      return ProtectionStatus(alwaysOn, lockdown, prepared, killSwitch, batteryIgnored)
    }
  }
}
