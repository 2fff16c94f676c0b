/*
 * Carries the result of checking a signed update manifest across the Flutter message channel as a
 * flat list. toList writes the 13 fields in declaration order and fromList reads them back by the
 * same indices. The two methods must therefore change together, and they must also match the list
 * layout used by the peer.
 */
package com.bellavia.app.channel

/**
 * Разобранный подписанный манифест обновления. Артефакты идут параллельными списками: элемент i
 * каждого artifact*-списка относится к одному APK.
 */
data class ManifestVerdict (
  val ok: Boolean,
  val failure: VerifyFailure,
  val versionCode: Long,
  val minSupportedVersionCode: Long,
  val mandatory: Boolean,
  val version: String,
  val changelogRu: String? = null,
  val changelogEn: String? = null,
  val artifactAbis: List<String>,
  val artifactUrls: List<String>,
  val artifactSha256: List<String>,
  val artifactSizeBytes: List<Long>,
  val mirrors: List<String>
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      ok,
      failure,
      versionCode,
      minSupportedVersionCode,
      mandatory,
      version,
      changelogRu,
      changelogEn,
      artifactAbis,
      artifactUrls,
      artifactSha256,
      artifactSizeBytes,
      mirrors,
    )
  }

  companion object {
    /**
     * A list shorter than 13 elements throws IndexOutOfBoundsException, and a scalar of the wrong
     * type throws ClassCastException. The List casts on elements 8 to 12 check only that each
     * value is a List; the element types are not checked until they are used.
     */
    fun fromList(pigeonVar_list: List<Any?>): ManifestVerdict {
      val ok = pigeonVar_list[0] as Boolean
      // Element 1 must already be a VerifyFailure, so the channel codec must have decoded its tag
      // into the enum before this runs.
      val failure = pigeonVar_list[1] as VerifyFailure
      val versionCode = pigeonVar_list[2] as Long
      val minSupportedVersionCode = pigeonVar_list[3] as Long
      val mandatory = pigeonVar_list[4] as Boolean
      val version = pigeonVar_list[5] as String
      val changelogRu = pigeonVar_list[6] as String?
      val changelogEn = pigeonVar_list[7] as String?
      val artifactAbis = pigeonVar_list[8] as List<String>
      val artifactUrls = pigeonVar_list[9] as List<String>
      val artifactSha256 = pigeonVar_list[10] as List<String>
      val artifactSizeBytes = pigeonVar_list[11] as List<Long>
      val mirrors = pigeonVar_list[12] as List<String>
      return ManifestVerdict(ok, failure, versionCode, minSupportedVersionCode, mandatory, version, changelogRu, changelogEn, artifactAbis, artifactUrls, artifactSha256, artifactSizeBytes, mirrors)
    }
  }
}
