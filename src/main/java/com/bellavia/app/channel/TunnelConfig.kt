/*
 * Carries one tunnel session's settings across a message channel as a flat list. toList writes the
 * ten fields in declaration order and fromList reads them back by the same indices, so both must
 * change together.
 */
package com.bellavia.app.channel

data class TunnelConfig (
  val singBoxConfigJson: String,
  val xrayConfigJson: String? = null,
  val mtu: Long,
  val splitMode: SplitMode,
  val splitPackages: List<String>,
  val killSwitch: Boolean,
  val nodeId: String,
  val country: String,
  val protocol: String,
  val core: CoreKind
)
{
  companion object {
    /**
     * Each slot is cast without checks. A list shorter than ten items, or a slot of the wrong
     * type, throws instead of giving null. Only index 1 may hold null.
     */
    fun fromList(pigeonVar_list: List<Any?>): TunnelConfig {
      val singBoxConfigJson = pigeonVar_list[0] as String
      val xrayConfigJson = pigeonVar_list[1] as String?
      val mtu = pigeonVar_list[2] as Long
      val splitMode = pigeonVar_list[3] as SplitMode
      val splitPackages = pigeonVar_list[4] as List<String>
      val killSwitch = pigeonVar_list[5] as Boolean
      val nodeId = pigeonVar_list[6] as String
      val country = pigeonVar_list[7] as String
      val protocol = pigeonVar_list[8] as String
      val core = pigeonVar_list[9] as CoreKind
      return TunnelConfig(singBoxConfigJson, xrayConfigJson, mtu, splitMode, splitPackages, killSwitch, nodeId, country, protocol, core)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      singBoxConfigJson,
      xrayConfigJson,
      mtu,
      splitMode,
      splitPackages,
      killSwitch,
      nodeId,
      country,
      protocol,
      core,
    )
  }
}
