/*
 * Connects Flutter's updater calls to native manifest checks, APK checks and package installation.
 * Verification and installation run one at a time on a single background thread. Each result is
 * posted back to the main looper as a Pigeon reply. Before it writes a pending-version marker to
 * shared preferences and starts an installer session, install runs both checks again. It then
 * streams every session stage to Flutter through flutterApi and settles its own reply exactly
 * once. register must run before Flutter can reach this object. unregister undoes it and shuts the
 * executor down.
 */
package com.bellavia.app.update

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import com.bellavia.app.channel.InstallPhase
import com.bellavia.app.channel.InstallReport
import com.bellavia.app.channel.ManifestVerdict
import com.bellavia.app.channel.UpdaterFlutterApi
import com.bellavia.app.channel.UpdaterHostApi
import com.bellavia.app.channel.VerifyFailure
import com.bellavia.app.channel.VerifyReport
import com.bellavia.app.channel.VerifyRequest
import com.bellavia.app.net.OwnVpn
import com.bellavia.app.store.Prefs
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pigeon-реализация [UpdaterHostApi] поверх [ManifestVerifier], [ApkVerifier]
 * и [PackageInstallerHelper].
 *
 * Тяжёлые verify/install уходят в [executor] (main остаётся свободным для
 * Flutter-UI), а колбэки постятся на [main]. Ссылка на [Activity]
 * ([attachActivity]) нужна, чтобы открывать настройки установки из
 * неизвестных источников из активного экрана.
 */
class UpdaterHostApiImpl(
    private val appContext: Context,
    private val messenger: BinaryMessenger,
) : UpdaterHostApi {

    // Однопоточный executor для проверки и установки.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every Pigeon reply and phase event goes through this handler, so it reaches Flutter on the
     * main thread and not on the executor thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Used only to push install phase events to Dart while a session is running.
     */
    private val flutterApi = UpdaterFlutterApi(messenger)
    /**
     * A weak reference lets a destroyed Activity be collected. It stays empty until attachActivity
     * is called, and then ctx() falls back to appContext.
     */
    private var activityRef: WeakReference<Activity> = WeakReference(null)

    /**
     * Each call replaces the previous activity. Nothing here clears it apart from garbage
     * collection.
     */
    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Installs this object as the channel handler, then checks whether the update recorded by
     * persistPending has already landed.
     */
    fun register() {
        UpdaterHostApi.setUp(messenger, this)
        reconcilePending()
    }

    /**
     * After shutdown the executor refuses new tasks, so this instance cannot be registered again.
     * Tasks already queued still run.
     */
    fun unregister() {
        UpdaterHostApi.setUp(messenger, null)
        UpdateInstallReceiver.callback = null
        executor.shutdown()
    }

    /**
     * The activity is preferred so that the settings screen opens from the visible screen.
     */
    private fun ctx(): Context = activityRef.get() ?: appContext

    /** Снимает маркер отложенной установки, если ожидаемая версия уже стоит. */
    @Suppress("TooGenericExceptionCaught")
    private fun reconcilePending() {
        try {
            val prefs = appContext.getSharedPreferences(
                UpdateInstallReceiver.UPDATE_PREFS,
                Context.MODE_PRIVATE,
            )
            // A default of -1 means no marker was written. Any stored value of zero or more is
            // treated as a pending target.
            val targetVersion = prefs.getLong(UpdateInstallReceiver.KEY_PENDING_VERSION, -1L)
            if (targetVersion < 0) return
            // Example: marker 17 and installed versionCode 2017 give 2017 % 1000 = 17, so the
            // marker is removed. A marker of 18 would stay.
            if (targetVersion == currentBaseVersionCode()) {
                // Обновление уже установлено — маркер больше не нужен.
                prefs.edit().remove(UpdateInstallReceiver.KEY_PENDING_VERSION).apply()
            }
            // Иначе маркер не трогаем.
        } catch (_: Throwable) {
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun currentBaseVersionCode(): Long = try {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        info.longVersionCode % 1000L // снимаем ABI-обёртку версии
    } catch (_: Throwable) {
        // Any failure to read package info reports 0.
        0L
    }

    /**
     * Records the target version and whether to resume afterwards. Resume is true if autostart is
     * enabled or the VPN is up at the moment installation starts. apply() writes asynchronously.
     */
    private fun persistPending(apkVersionCode: Long) {
        try {
            appContext.getSharedPreferences(
                UpdateInstallReceiver.UPDATE_PREFS,
                Context.MODE_PRIVATE,
            ).edit()
                .putLong(UpdateInstallReceiver.KEY_PENDING_VERSION, apkVersionCode)
                .putBoolean(
                    UpdateInstallReceiver.KEY_RESUME_AFTER_UPDATE,
                    Prefs.autostart(appContext) || OwnVpn.isUp(appContext),
                ).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Removes both keys that persistPending wrote. It is called only when install throws.
     */
    private fun clearPending() {
        try {
            appContext.getSharedPreferences(
                UpdateInstallReceiver.UPDATE_PREFS,
                Context.MODE_PRIVATE,
            ).edit()
                .remove(UpdateInstallReceiver.KEY_PENDING_VERSION)
                .remove(UpdateInstallReceiver.KEY_RESUME_AFTER_UPDATE)
                .apply()
        } catch (_: Throwable) {
        }
    }

    override fun canRequestPackageInstalls(): Boolean =
        InstallUnknownSources.canRequest(appContext)

    override fun openInstallUnknownAppsSettings() {
        InstallUnknownSources.openSettings(ctx())
    }

    /**
     * Returns an empty list when the platform array is null.
     */
    override fun supportedAbis(): List<String> = Build.SUPPORTED_ABIS?.toList() ?: emptyList()

    override fun currentVersionCode(): Long = currentBaseVersionCode()

    /**
     * Only the first signer of the installed package is reported.
     */
    override fun installedSignerSha256(): String =
        ApkVerifier.installedSignerSha256Set(appContext).firstOrNull().orEmpty()

    override fun verifyManifest(
        envelopeB64: String,
        callback: (Result<ManifestVerdict>) -> Unit,
    ) {
        // Because the executor has one thread, this check waits behind any verify or install
        // already queued.
        executor.execute {
            val outcome = ManifestVerifier.verify(appContext, envelopeB64)
            val payload = outcome.payload
            // The result counts as a success only when the failure is OK and a payload is present.
            val verdict = if (outcome.failure == ManifestVerifier.Fail.OK && payload != null) {
                ManifestVerdict(
                    ok = true,
                    failure = VerifyFailure.OK,
                    versionCode = payload.versionCode,
                    minSupportedVersionCode = payload.minSupportedVersionCode,
                    mandatory = payload.mandatory,
                    version = payload.version,
                    changelogRu = payload.changelogRu,
                    changelogEn = payload.changelogEn,
                    artifactAbis = payload.artifacts.map { it.abi },
                    artifactUrls = payload.artifacts.map { it.url },
                    artifactSha256 = payload.artifacts.map { it.sha256 },
                    artifactSizeBytes = payload.artifacts.map { it.sizeBytes },
                    mirrors = payload.mirrors,
                )
            } else {
                // On failure every field is zeroed or empty, and only failure tells Dart why.
                ManifestVerdict(
                    ok = false,
                    failure = outcome.failure.toPigeon(),
                    versionCode = 0L,
                    minSupportedVersionCode = 0L,
                    mandatory = false,
                    version = "",
                    changelogRu = null,
                    changelogEn = null,
                    artifactAbis = emptyList(),
                    artifactUrls = emptyList(),
                    artifactSha256 = emptyList(),
                    artifactSizeBytes = emptyList(),
                    mirrors = emptyList(),
                )
            }
            // The Result is always success. Verification failure is carried inside the verdict,
            // not as an error.
            main.post { callback(Result.success(verdict)) }
        }
    }

    override fun verify(request: VerifyRequest, callback: (Result<VerifyReport>) -> Unit) {
        executor.execute {
            // Runs the same two-stage check that install repeats, but never touches the installer
            // or the preferences.
            val report = runFullVerify(request)
            main.post { callback(Result.success(report)) }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun install(
        request: VerifyRequest,
        callback: (Result<InstallReport>) -> Unit,
    ) {
        // Страховка от двух реплаев на один запрос: ошибка при установке
        // отвечает «неудачей», а колбэк сессии мог уже доставить терминал —
        // защёлка гарантирует ровно один ответ.
        val settled = AtomicBoolean(false)
        // The first call wins. Later calls, whether from a terminal session event or from the
        // catch block, are dropped.
        fun reply(report: InstallReport) {
            if (settled.compareAndSet(false, true)) {
                main.post { callback(Result.success(report)) }
            }
        }

        executor.execute {
            try {
                // The local reply function is passed by reference, so early failures and terminal
                // session events share the same latch.
                installVerified(request, ::reply)
            } catch (e: Throwable) {
                Log.w(TAG, "install: ${e.javaClass.simpleName}: ${e.message}")
                try {
                    // The nested try makes sure a failing abandon still lets the marker be cleared
                    // and the reply be sent.
                    PackageInstallerHelper.abandon(appContext)
                } catch (_: Throwable) {
                }
                clearPending()
                // Example message: an IOException produces "install_io:IOException".
                reply(failedInstall("install_io:${e.javaClass.simpleName}"))
            }
        }
    }

    /**
     * The APK is checked only against a payload whose manifest passed verification.
     * installedMinVersionCode is the reduced base version, used for the downgrade check.
     */
    private fun runFullVerify(request: VerifyRequest): VerifyReport {
        val outcome = ManifestVerifier.verify(appContext, request.envelopeB64)
        val payload = outcome.payload
        if (outcome.failure == ManifestVerifier.Fail.OK && payload != null) {
            val verdict = ApkVerifier.verify(
                context = appContext,
                apkPath = request.apkPath,
                expectedAbi = request.abi,
                target = payload,
                installedMinVersionCode = currentBaseVersionCode(),
            )
            // ok depends only on the APK verdict, because the manifest already passed at this
            // point.
            return VerifyReport(
                ok = verdict.failure == ApkVerifier.Fail.OK,
                failure = verdict.failure.toPigeon(),
                installedSignerSha256 = installedSignerSha256(),
                apkSignerSha256 = verdict.apkSignerSha256,
                apkSha256 = verdict.apkSha256,
                apkVersionCode = verdict.apkVersionCode,
            )
        }
        return VerifyReport(
            ok = false,
            failure = outcome.failure.toPigeon(),
            installedSignerSha256 = installedSignerSha256(),
            apkSignerSha256 = null,
            apkSha256 = null,
            apkVersionCode = 0L,
        )
    }

    /**
     * Both checks run again from the request, so install never relies on an earlier verify call.
     * Any IOException is handled by the catch block in install.
     */
    @Throws(IOException::class)
    private fun installVerified(
        request: VerifyRequest,
        reply: (InstallReport) -> Unit,
    ) {
        val outcome = ManifestVerifier.verify(appContext, request.envelopeB64)
        val payload = outcome.payload
        if (outcome.failure != ManifestVerifier.Fail.OK || payload == null) {
            // Here the failure reason is the raw enum name, such as "SIGNATURE_INVALID", not a
            // mapped VerifyFailure.
            reply(failedInstall(outcome.failure.name))
            return
        }
        val verdict = ApkVerifier.verify(
            context = appContext,
            apkPath = request.apkPath,
            expectedAbi = request.abi,
            target = payload,
            installedMinVersionCode = currentBaseVersionCode(),
        )
        if (verdict.failure != ApkVerifier.Fail.OK) {
            reply(failedInstall(verdict.failure.name))
            return
        }
        val apk = File(request.apkPath)
        // Проверка свободного места до установки. Запас — сам APK + 16 MiB.
        if (!hasRoomFor(apk)) {
            // Fails before any marker is written, so nothing needs clearing.
            reply(failedInstall(NO_SPACE))
            return
        }
        // Маркер отложенной установки ставится до запуска сессии.
        persistPending(verdict.apkVersionCode)
        // The lambda is called for every stage. Each stage is forwarded to Flutter, but only a
        // terminal one settles the reply.
        PackageInstallerHelper.install(appContext, apk) { event ->
            val report = InstallReport(
                event.stage.toPigeon(),
                event.terminal,
                event.legacyStatus.toLong(),
                event.message,
            )
            // Результат доставки фазы во Flutter игнорируется.
            main.post { flutterApi.onInstallPhase(report) {} }
            // A terminal report is both streamed as a phase and returned as the answer to install.
            if (event.terminal) reply(report)
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun hasRoomFor(apk: File): Boolean = try {
        // Example: a 50 MiB APK needs more than 69,206,016 free bytes (52,428,800 + 16,777,216) on
        // the filesDir volume. Exactly that amount fails the check.
        StatFs(appContext.filesDir.absolutePath).availableBytes > apk.length() + 16L * 1024 * 1024
    } catch (e: Throwable) {
        true // StatFs отказал — не блокируем обновление по ошибке метрики
    }

    /**
     * terminal = true lets this report settle the reply, and legacyStatus -1 is used for failures
     * that never reached the installer.
     */
    private fun failedInstall(message: String): InstallReport = InstallReport(
        phase = InstallPhase.FAILED,
        terminal = true,
        legacyStatus = -1L,
        message = message,
    )

    /**
     * Runs on the calling thread, not the executor, so it can reach a session while install is
     * still busy on the executor.
     */
    override fun cancelInstall() {
        PackageInstallerHelper.abandon(appContext)
    }

    /**
     * These when expressions are exhaustive, so a new enum constant will not compile until it is
     * mapped here.
     */
    private fun ManifestVerifier.Fail.toPigeon(): VerifyFailure = when (this) {
        ManifestVerifier.Fail.OK -> VerifyFailure.OK
        ManifestVerifier.Fail.SIGNATURE_INVALID -> VerifyFailure.SIGNATURE_INVALID
        ManifestVerifier.Fail.STALE_MANIFEST -> VerifyFailure.STALE_MANIFEST
    }

    private fun ApkVerifier.Fail.toPigeon(): VerifyFailure = when (this) {
        ApkVerifier.Fail.OK -> VerifyFailure.OK
        ApkVerifier.Fail.FILE_MISSING -> VerifyFailure.FILE_MISSING
        ApkVerifier.Fail.BAD_ARCHIVE -> VerifyFailure.BAD_ARCHIVE
        ApkVerifier.Fail.SHA256_MISMATCH -> VerifyFailure.SHA256_MISMATCH
        ApkVerifier.Fail.SIGNER_MISMATCH -> VerifyFailure.SIGNER_MISMATCH
        ApkVerifier.Fail.PACKAGE_MISMATCH -> VerifyFailure.PACKAGE_MISMATCH
        ApkVerifier.Fail.ABI_MISMATCH -> VerifyFailure.ABI_MISMATCH
        ApkVerifier.Fail.DOWNGRADE -> VerifyFailure.DOWNGRADE
    }

    private fun PackageInstallerHelper.Stage.toPigeon(): InstallPhase = when (this) {
        PackageInstallerHelper.Stage.VERIFYING -> InstallPhase.VERIFYING
        PackageInstallerHelper.Stage.NEED_UNKNOWN_SOURCES -> InstallPhase.NEED_UNKNOWN_SOURCES
        PackageInstallerHelper.Stage.AWAITING_USER_CONFIRM -> InstallPhase.AWAITING_USER_CONFIRM
        PackageInstallerHelper.Stage.INSTALLING -> InstallPhase.INSTALLING
        PackageInstallerHelper.Stage.SUCCESS -> InstallPhase.SUCCESS
        PackageInstallerHelper.Stage.FAILED -> InstallPhase.FAILED
        PackageInstallerHelper.Stage.CANCELED -> InstallPhase.CANCELED
    }

    /**
     * TAG labels the warning logged when install throws. NO_SPACE is the message sent when
     * hasRoomFor fails.
     */
    private companion object {
        const val TAG = "BerlogaUpdater"
        const val NO_SPACE = "no_space"
    }
}
