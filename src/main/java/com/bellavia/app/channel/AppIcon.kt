/*
 * Holds a package name and optional PNG bytes, stored as a positional list that toList and
 * fromList read in the same order.
 */
package com.bellavia.app.channel

data class AppIcon (
  val packageName: String,
  val pngBytes: ByteArray? = null
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      packageName,
      pngBytes,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AppIcon {
      val packageName = pigeonVar_list[0] as String
      // A null entry here is accepted.
      val pngBytes = pigeonVar_list[1] as ByteArray?
      return AppIcon(packageName, pngBytes)
    }
  }
}
