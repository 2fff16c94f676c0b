/*
 * Reports the outcome of checking an update and crosses the channel as a six-element list in
 * declaration order. toList and fromList must therefore keep the same indices.
 */
package com.bellavia.app.channel

/**
 * Итог полной проверки манифеста и APK. Поля APK — null, когда до APK не дошли.
 */
data class VerifyReport (
  val ok: Boolean,
  val failure: VerifyFailure,
  val installedSignerSha256: String,
  val apkSignerSha256: String? = null,
  val apkSha256: String? = null,
  val apkVersionCode: Long
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      ok,
      failure,
      installedSignerSha256,
      apkSignerSha256,
      apkSha256,
      apkVersionCode,
    )
  }

  companion object {
    /**
     * Only the two APK hashes at indices 3 and 4 may be null. Element 1 must already be decoded to
     * VerifyFailure, and element 5 must be a Long.
     */
    fun fromList(pigeonVar_list: List<Any?>): VerifyReport {
      val ok = pigeonVar_list[0] as Boolean
      val failure = pigeonVar_list[1] as VerifyFailure
      val installedSignerSha256 = pigeonVar_list[2] as String
      val apkSignerSha256 = pigeonVar_list[3] as String?
      val apkSha256 = pigeonVar_list[4] as String?
      val apkVersionCode = pigeonVar_list[5] as Long
      return VerifyReport(ok, failure, installedSignerSha256, apkSignerSha256, apkSha256, apkVersionCode)
    }
  }
}
