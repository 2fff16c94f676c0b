package com.bellavia.app.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Проверка загруженного APK против уже проверенного манифеста ([ManifestVerifier.VerifiedPayload])
 * и установленного приложения.
 *
 * Порядок проверок (первый отказ решает):
 *  1. файл существует → иначе [Fail.FILE_MISSING];
 *  2. в манифесте есть артефакт для ABI → иначе [Fail.ABI_MISMATCH];
 *  3. SHA-256 файла совпадает с артефактом → иначе [Fail.SHA256_MISMATCH];
 *  4. архив разбирается и подписан → иначе [Fail.BAD_ARCHIVE];
 *  5. пакет = [UpdateKeys.OUR_PACKAGE] → иначе [Fail.PACKAGE_MISMATCH];
 *  6. подписант среди подписантов установленного приложения, в
 *     [UpdateKeys.RELEASE_CERT_SHA256] и равен `signerCertSha256` манифеста (если указан)
 *     → иначе [Fail.SIGNER_MISMATCH];
 *  7. базовый versionCode не ниже установленного → иначе [Fail.DOWNGRADE].
 *
 * Хеши — lowercase hex.
 */
object ApkVerifier {

    enum class Fail {
        OK,
        FILE_MISSING,
        BAD_ARCHIVE,
        SHA256_MISMATCH,
        SIGNER_MISMATCH,
        PACKAGE_MISMATCH,
        ABI_MISMATCH,
        DOWNGRADE,
    }

    /**
     * Fields are filled as far as they were computed before [failure] was decided: null (or 0)
     * otherwise.
     */
    data class Verdict(
        val failure: Fail,
        val apkSignerSha256: String?,
        val apkSha256: String?,
        /** Базовый versionCode APK (без ABI-обёртки). */
        val apkVersionCode: Long,
    )

    fun verify(
        context: Context,
        apkPath: String,
        expectedAbi: String,
        target: ManifestVerifier.VerifiedPayload,
        installedMinVersionCode: Long,
    ): Verdict {
        val file = File(apkPath)
        if (!file.isFile) return Verdict(Fail.FILE_MISSING, null, null, 0L)

        val artifact = target.artifacts.firstOrNull { it.abi == expectedAbi }
            ?: return Verdict(Fail.ABI_MISMATCH, null, null, 0L)

        // A file that vanished or became unreadable since the existence check counts as missing.
        val apkSha = try {
            sha256Hex(file)
        } catch (_: Throwable) {
            return Verdict(Fail.FILE_MISSING, null, null, 0L)
        }
        // artifact.sha256 is already lowercased by ManifestVerifier.
        if (apkSha != artifact.sha256) return Verdict(Fail.SHA256_MISMATCH, null, apkSha, 0L)

        val info = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: Throwable) {
            null
        }
        // Only the certificates that sign the APK contents count, not past ones from rotation.
        val apkSigners = info?.signingInfo?.apkContentsSigners.orEmpty().map { certSha256Hex(it) }
        if (info == null || apkSigners.isEmpty()) return Verdict(Fail.BAD_ARCHIVE, null, apkSha, 0L)

        val signerSha = apkSigners.first()
        // Same reduction as UpdaterHostApiImpl.currentBaseVersionCode, so the two compare.
        val baseVersionCode = info.longVersionCode % 1000L

        if (info.packageName != UpdateKeys.OUR_PACKAGE) {
            return Verdict(Fail.PACKAGE_MISMATCH, signerSha, apkSha, baseVersionCode)
        }

        val installed = installedSignerSha256Set(context)
        val declared = target.signerCertSha256
        // Every content signer must pass; an APK normally has exactly one.
        val signerOk = apkSigners.all { sha ->
            sha in installed &&
                sha in UpdateKeys.RELEASE_CERT_SHA256 &&
                (declared == null || sha == declared)
        }
        if (!signerOk) return Verdict(Fail.SIGNER_MISMATCH, signerSha, apkSha, baseVersionCode)

        if (baseVersionCode < installedMinVersionCode) {
            return Verdict(Fail.DOWNGRADE, signerSha, apkSha, baseVersionCode)
        }

        return Verdict(Fail.OK, signerSha, apkSha, baseVersionCode)
    }

    /** SHA-256 сертификатов подписи установленного приложения; пустое множество при ошибке. */
    fun installedSignerSha256Set(context: Context): Set<String> = try {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        signersOf(info.signingInfo).map { certSha256Hex(it) }.toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    /**
     * Multi-signer packages have no rotation history, so their content signers are used. A single
     * signer is read from the history, which also holds the certificates it rotated from.
     */
    private fun signersOf(signingInfo: SigningInfo?): Array<Signature> = when {
        signingInfo == null -> emptyArray()
        signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
        else -> signingInfo.signingCertificateHistory ?: emptyArray()
    }

    private fun certSha256Hex(signature: Signature): String =
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    private fun ByteArray.toHex(): String {
        val out = StringBuilder(size * 2)
        for (b in this) {
            val v = b.toInt() and 0xff
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return out.toString()
    }

    private const val HEX = "0123456789abcdef"
}
