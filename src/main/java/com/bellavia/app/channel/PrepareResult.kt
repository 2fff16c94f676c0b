package com.bellavia.app.channel

/**
 * Итог prepare: [granted] — согласие VPN есть; [needsUser] — понадобился (или нужен) диалог.
 */
data class PrepareResult (
  val granted: Boolean,
  val needsUser: Boolean
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      granted,
      needsUser,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PrepareResult {
      val granted = pigeonVar_list[0] as Boolean
      val needsUser = pigeonVar_list[1] as Boolean
      return PrepareResult(granted, needsUser)
    }
  }
}
