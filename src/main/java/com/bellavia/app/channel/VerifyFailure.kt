/*
 * Gives each update-check outcome a fixed raw number for the channel. ofRaw returns null for
 * numbers outside 0–9, so the numbers must stay in step with the peer's.
 */
package com.bellavia.app.channel

/** Причина отказа проверки обновления; OK — отказа нет. */
enum class VerifyFailure(val raw: Int) {
  OK(0),
  FILE_MISSING(1),
  BAD_ARCHIVE(2),
  SIGNATURE_INVALID(3),
  SHA256_MISMATCH(4),
  SIGNER_MISMATCH(5),
  PACKAGE_MISMATCH(6),
  ABI_MISMATCH(7),
  DOWNGRADE(8),
  STALE_MANIFEST(9);

  companion object {
    fun ofRaw(raw: Int): VerifyFailure? = values().firstOrNull { it.raw == raw }
  }
}
