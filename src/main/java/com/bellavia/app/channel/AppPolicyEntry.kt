/*
 * Pairs a package name with its AppPolicy and converts it to and from a two-element list in
 * matching order.
 */
package com.bellavia.app.channel

/**
 * Политика приложения для split tunnel.
 */
data class AppPolicyEntry (
  val packageName: String,
  val policy: AppPolicy
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      packageName,
      policy,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AppPolicyEntry {
      val packageName = pigeonVar_list[0] as String
      // This needs the AppPolicy value itself, because a raw Int fails this cast.
      val policy = pigeonVar_list[1] as AppPolicy
      return AppPolicyEntry(packageName, policy)
    }
  }
}
