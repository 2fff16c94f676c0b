package com.bellavia.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Установка обновления обычным apk-install через PackageInstaller — без root/su.
 *
 * Финальный статус сессии приходит broadcast-ом [UpdateInstallReceiver.ACTION] в [UpdateInstallReceiver].
 */
object PackageInstallerHelper {

    /**
     * One status report for the caller. terminal is true only for SUCCESS and FAILED. legacyStatus
     * is -1 for the INSTALLING event, which has no system status yet.
     */
    data class Event(
        val stage: Stage,
        /** Финальный статус → терминал. */
        val terminal: Boolean,
        /** Код PackageInstaller.STATUS_* из результата (или -1). */
        val legacyStatus: Int,
        /** Человекочитаемое описание отказа (если есть). */
        val message: String?,
    )

    /** Текущая стадия установки. */
    enum class Stage {
        /** Проверка загруженного apk. */
        VERIFYING,
        /** Пользователь должен разрешить «установку из этого источника». */
        NEED_UNKNOWN_SOURCES,
        /** Системный диалог подтверждения установки показан; ждём решения пользователя. */
        AWAITING_USER_CONFIRM,
        /** apk пишется в сессию / идёт commit. */
        INSTALLING,
        /** Установка завершена успешно. */
        SUCCESS,
        /** Любой сбой — [Event.message] описывает причину, [Event.legacyStatus] — системный код. */
        FAILED,
        /** Установка отменена. */
        CANCELED,
    }

    // activeSessionId — id PackageInstaller-сессии в полёте, чтобы можно было abandon()
    @Volatile
    private var activeSessionId: Int = -1

    /**
     * Запустить установку [apkFile]: apk пишется в новую сессию и коммитится,
     * дальнейшие стадии приходят через [onEvent] из [UpdateInstallReceiver].
     */
    @Throws(IOException::class)
    fun install(context: Context, apkFile: File, onEvent: (Event) -> Unit) {
        val pm = context.packageManager
        val installer = pm.packageInstaller

        // This event is sent before a session exists. If session creation or the apk copy then
        // throws an IOException, the caller has already seen INSTALLING and gets no terminal
        // event.
        onEvent(Event(Stage.INSTALLING, false, -1, null))

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(UpdateKeys.OUR_PACKAGE)
        }
        val sessionId = installer.createSession(params)
        // The id is stored before the session is opened and written, so abandon() can still cancel
        // it if the copy throws.
        activeSessionId = sessionId
        val session = installer.openSession(sessionId)
        session.use { s ->
            FileInputStream(apkFile).use { fis ->
                val out = s.openWrite("base.apk", 0, apkFile.length())
                out.use { os ->
                    fis.copyTo(os, bufferSize = 64 * 1024)
                    // fsync flushes the written bytes to storage before the stream closes and
                    // commit runs.
                    s.fsync(os)
                }
            }
            // Финальный статус приходит broadcast-ом [UpdateInstallReceiver.ACTION] → [UpdateInstallReceiver],
            // который передаёт его в callback.
            UpdateInstallReceiver.callback = onEvent
            // The intent names the receiver class, so the status broadcast goes only to
            // UpdateInstallReceiver.
            val intent = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION)
            // Using sessionId as the requestCode gives each session its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras when the same id is reused.
            val pi = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                // На API 31+ флаг изменяемости обязателен; MUTABLE — чтобы система могла дописать статус в intent.
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            // commit returns at once. The outcome, including a request for user confirmation,
            // arrives later through the IntentSender.
            s.commit(pi.intentSender)
        }
    }

    /**
     * Отменить активную PackageInstaller-сессию (если есть). После вызова id сбрасывается в -1,
     * повторные вызовы — no-op.
     */
    fun abandon(context: Context) {
        // The id is read once, so the check and the abandonSession call use the same value even if
        // another thread changes it.
        val sid = activeSessionId
        if (sid >= 0) {
            try {
                context.packageManager.packageInstaller.abandonSession(sid)
            } catch (_: Throwable) {
                // ignore — сессия могла уже быть отменена или закоммичена
            }
        }
        activeSessionId = -1
    }
}
