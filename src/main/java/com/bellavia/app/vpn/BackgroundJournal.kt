package com.bellavia.app.vpn

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Небольшой журнал фоновой жизни приложения. Если журнал кончается НЕ штатной остановкой,
 *  значит между записями процесс был оборван. Хранятся только последние строки. */
object BackgroundJournal {
    private const val FILE = "background.log"
    private const val MAX_LINES = 60
    private const val CLEAN_MARK = "штатная остановка"
    private val lock = Any()

    private fun stamp(): String =
        SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date())

    fun add(context: Context, text: String) {
        synchronized(lock) {
            // Errors are swallowed, and that entry is lost.
            runCatching {
                val file = File(context.filesDir, FILE)
                val existing = if (file.exists()) file.readLines() else emptyList()
                // With 60 lines stored, adding one drops the oldest and keeps 60.
                val next = (existing + "${stamp()} $text").takeLast(MAX_LINES)
                file.writeText(next.joinToString("\n"))
            }
        }
    }

    /** Аккуратная ли остановка стоит последней записью. Нет — жизнь оборвалась сама. */
    fun endedBadly(context: Context): Boolean = synchronized(lock) {
        val last = runCatching { File(context.filesDir, FILE).readLines() }
            .getOrDefault(emptyList())
            .lastOrNull { it.isNotBlank() } ?: return@synchronized false
        // Any last line that contains the mark counts, including one passed to add as ordinary
        // text.
        !last.contains(CLEAN_MARK)
    }

    /** Непустые строки журнала, новые сверху. */
    fun lines(context: Context): List<String> = synchronized(lock) {
        runCatching { File(context.filesDir, FILE).readLines() }
            .getOrDefault(emptyList())
            .filter { it.isNotBlank() }
            .asReversed()
    }

    /** Отмечаем штатную остановку отдельной строкой — по ней потом узнаем, что это не обрыв. */
    fun markCleanStop(context: Context) {
        add(context, CLEAN_MARK)
    }
}
