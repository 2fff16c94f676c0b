/*
 * Names the inputs to an update check or install and crosses the channel as a three-element list
 * of strings. fromList reads the strings back by the same positions that toList writes them.
 */
package com.bellavia.app.channel

/** Что проверять/ставить: подписанный манифест, путь к скачанному APK и его ABI. */
data class VerifyRequest (
  val envelopeB64: String,
  val apkPath: String,
  val abi: String
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      envelopeB64,
      apkPath,
      abi,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): VerifyRequest {
      val envelopeB64 = pigeonVar_list[0] as String
      val apkPath = pigeonVar_list[1] as String
      val abi = pigeonVar_list[2] as String
      return VerifyRequest(envelopeB64, apkPath, abi)
    }
  }
}
