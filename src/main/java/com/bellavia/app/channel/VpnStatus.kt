/*
 * Carries a VPN status snapshot over a message channel by flattening it into a six-slot positional
 * list and rebuilding it from one, so toList and fromList must keep the same slot order.
 */
package com.bellavia.app.channel

data class VpnStatus (
  val stage: VpnStage,
  val nodeId: String? = null,
  val country: String? = null,
  val protocol: String? = null,
  val core: CoreKind? = null,
  val sinceEpochMs: Long
)
{
  fun toList(): List<Any?> {
    return listOf(
      stage,
      nodeId,
      country,
      protocol,
      core,
      sinceEpochMs,
    )
  }

  companion object {
    /**
     * Each slot is cast without checking, so a list shorter than six throws
     * IndexOutOfBoundsException and a wrongly typed slot throws ClassCastException.
     */
    fun fromList(pigeonVar_list: List<Any?>): VpnStatus {
      val stage = pigeonVar_list[0] as VpnStage
      val nodeId = pigeonVar_list[1] as String?
      val country = pigeonVar_list[2] as String?
      val protocol = pigeonVar_list[3] as String?
      val core = pigeonVar_list[4] as CoreKind?
      val sinceEpochMs = pigeonVar_list[5] as Long
      return VpnStatus(stage, nodeId, country, protocol, core, sinceEpochMs)
    }
  }
}
