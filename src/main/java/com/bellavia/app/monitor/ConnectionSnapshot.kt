/*
 * Holds an immutable record of one connection: owning app, destination, chosen outbound and rule,
 * byte counts, speeds and timestamps.
 */
package com.bellavia.app.monitor

/**
 * As a data class, equality covers every field, so two snapshots with the same id but different
 * counters compare unequal.
 */
data class ConnectionSnapshot(
    val id: String,
    val uid: Int,
    val packageName: String?,
    val network: String,
    val destination: String,
    val domain: String?,
    val l7: String?,
    val outboundTag: String,
    val outboundType: String,
    val rule: String?,
    val upBytes: Long,
    val downBytes: Long,
    val upSpeedBps: Long,
    val downSpeedBps: Long,
    val createdAtMs: Long,
    val closedAtMs: Long,
    val leaked: Boolean,
)
