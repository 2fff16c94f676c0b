package com.bellavia.app.channel

/**
 * Snapshot of the Android-side protection knobs — Always-On VPN and
 * Block Not Allowed (lockdown).
 */
data class LiveProtection (
  val alwaysOn: Boolean,
  val lockdown: Boolean
)
