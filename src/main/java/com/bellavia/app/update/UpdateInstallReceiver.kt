/*
 * Turns the status broadcast of a committed PackageInstaller session into an Event for the static
 * callback that install sets before commit. Pending user action starts the system confirm dialog
 * and sends a non-terminal AWAITING_USER_CONFIRM. Success clears the stored pending version, then
 * sends terminal SUCCESS. Any other status sends terminal FAILED with the system message. While
 * callback is null, events are dropped.
 */
package com.bellavia.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Принимает статус PackageInstaller-сессии после commit-а и передаёт его в [callback].
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the action that install puts on its PendingIntent is handled.
        if (intent.action != ACTION) return
        // A missing status extra counts as STATUS_FAILURE, so it goes down the FAILED branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Нужен системный диалог подтверждения; запуск из receiver-а требует FLAG_ACTIVITY_NEW_TASK.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the dialog fails to start, the error is only logged and
                    // AWAITING_USER_CONFIRM is still sent.
                    try {
                        context.startActivity(confirm)
                    } catch (t: Throwable) {
                        Log.w(TAG, "confirm-intent: ${t.message}")
                    }
                }
                // The event is not terminal because a later broadcast for the same session brings
                // the final result.
                emit(PackageInstallerHelper.Stage.AWAITING_USER_CONFIRM, false, status, null)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // success — terminal; ожидающая версия больше не нужна
                clearPending(context)
                // A success event always carries a null message, even if the intent has one.
                callback?.invoke(PackageInstallerHelper.Event(PackageInstallerHelper.Stage.SUCCESS, true, status, null))
            }
            else -> {
                // FAILURE/ABORTED/BLOCKED/CONFLICT/INCOMPATIBLE/INVALID/STORAGE
                callback?.invoke(PackageInstallerHelper.Event(PackageInstallerHelper.Stage.FAILED, true, status, msg))
            }
        }
    }

    private fun emit(stage: PackageInstallerHelper.Stage, terminal: Boolean, status: Int, msg: String?) {
        callback?.invoke(PackageInstallerHelper.Event(stage, terminal, status, msg))
    }

    private fun clearPending(context: Context) {
        // Errors are swallowed so they cannot stop the SUCCESS event. apply() writes the change in
        // the background.
        try {
            context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_PENDING_VERSION).apply()
        } catch (_: Throwable) {
            // ignore
        }
    }

    companion object {
        const val ACTION = "com.bellavia.app.update.INSTALL_STATUS"
        const val UPDATE_PREFS = "berloga_update"
        const val KEY_PENDING_VERSION = "pending_version"
        const val KEY_RESUME_AFTER_UPDATE = "resume_after_update"

        /**
         * Обработчик статуса, ставится в [PackageInstallerHelper.install];
         * если null — статус никуда не передаётся.
         */
        @Volatile
        @JvmStatic
        var callback: ((PackageInstallerHelper.Event) -> Unit)? = null

        private const val TAG = "BerlogaUpdInstall"
    }
}
