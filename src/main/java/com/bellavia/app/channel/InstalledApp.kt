package com.bellavia.app.channel

/**
 * Приложение, установленное на хосте, для пикера split tunnel: [packageName] —
 * идентификатор по-приложению (org.mozilla.firefox), [label] — человеко-читаемое имя.
 */
data class InstalledApp (
  val packageName: String,
  val label: String
) {
  fun toList(): List<Any?> {
    return listOf<Any?>(
      packageName,
      label,
    )
  }

  companion object {
    /**
     * Expects at least two elements, both non-null Strings; otherwise indexing or the cast throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): InstalledApp {
      val packageName = pigeonVar_list[0] as String
      val label = pigeonVar_list[1] as String
      return InstalledApp(packageName, label)
    }
  }
}
