package com.bellavia.app.core

import android.content.Context

import java.io.File

/**
 * Активный стек узла, сохранённый в файле в private-storage. Пустой/нечитаемый
 * файл → пустая строка.
 */
internal object ActiveStack {
  private const val FILE = "stack.active"
  private val lock = Any()

  fun read(context: Context): String = synchronized(lock) {
    // A missing or unreadable file yields an empty string, and surrounding whitespace is dropped.
    runCatching { File(context.filesDir, FILE).readText().trim() }.getOrDefault("")
  }

  fun write(context: Context, stack: String) {
    // Write failures are swallowed, and the shared lock keeps readers in this process from seeing
    // a partial write.
    synchronized(lock) { runCatching { File(context.filesDir, FILE).writeText(stack) } }
  }

  /** Удаляет сохранённый стек. */
  fun clear(context: Context) {
    synchronized(lock) { runCatching { File(context.filesDir, FILE).delete() } }
  }
}
