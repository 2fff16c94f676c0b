/*
 * Carries one live connection's details across the platform channel by flattening them into a
 * positional list and rebuilding them from one. fromList and toList must use the same seventeen
 * slots in the same order, or values land in the wrong fields.
 */
package com.bellavia.app.channel

/**
 * One row in the live connection listing, passed across the platform
 * channel as a flat list of fields.
 */
data class LiveConnection (
  val id: String,
  val uid: Long,
  val packageName: String? = null,
  val network: String,
  val destination: String,
  val domain: String? = null,
  val l7: String? = null,
  val outboundTag: String,
  val outboundType: String,
  val rule: String? = null,
  val upBytes: Long,
  val downBytes: Long,
  val upSpeedBps: Long,
  val downSpeedBps: Long,
  val createdAtMs: Long,
  val closedAtMs: Long,
  val leaked: Boolean
) {
  companion object {
    /**
     * Reads each field by fixed index with an unchecked cast, so a shorter list throws
     * IndexOutOfBoundsException and a wrongly typed value fails the cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): LiveConnection {
      val id = pigeonVar_list[0] as String
      // The value must already be a Long, because an Int in this slot fails the cast rather than
      // widening.
      val uid = pigeonVar_list[1] as Long
      // Only slots 2, 5, 6 and 9 accept null, and a null anywhere else fails its cast.
      val packageName = pigeonVar_list[2] as String?
      val network = pigeonVar_list[3] as String
      val destination = pigeonVar_list[4] as String
      val domain = pigeonVar_list[5] as String?
      val l7 = pigeonVar_list[6] as String?
      val outboundTag = pigeonVar_list[7] as String
      val outboundType = pigeonVar_list[8] as String
      val rule = pigeonVar_list[9] as String?
      val upBytes = pigeonVar_list[10] as Long
      val downBytes = pigeonVar_list[11] as Long
      val upSpeedBps = pigeonVar_list[12] as Long
      val downSpeedBps = pigeonVar_list[13] as Long
      val createdAtMs = pigeonVar_list[14] as Long
      val closedAtMs = pigeonVar_list[15] as Long
      val leaked = pigeonVar_list[16] as Boolean
      return LiveConnection(id, uid, packageName, network, destination, domain, l7, outboundTag, outboundType, rule, upBytes, downBytes, upSpeedBps, downSpeedBps, createdAtMs, closedAtMs, leaked)
    }
  }
  /**
   * Emits fields in the order fromList reads them, so fromList(x.toList()) equals x.
   */
  fun toList(): List<Any?> {
    return listOf(
      id,
      uid,
      packageName,
      network,
      destination,
      domain,
      l7,
      outboundTag,
      outboundType,
      rule,
      upBytes,
      downBytes,
      upSpeedBps,
      downSpeedBps,
      createdAtMs,
      closedAtMs,
      leaked,
    )
  }
}
