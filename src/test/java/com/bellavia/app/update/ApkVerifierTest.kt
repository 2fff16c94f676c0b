/*
 * Walks ApkVerifier through its failures in check order, changing one input per call while every
 * earlier check still passes. verify() builds a verified payload naming one artifact for the ABI,
 * with the fixture file's size of 3 bytes and its SHA-256. It returns only the failure code.
 */
package com.bellavia.app.update

import com.bellavia.app.update.ApkVerifier.Fail
import com.bellavia.app.update.UpdateTestKeys.CERT
import com.bellavia.app.update.UpdateTestKeys.OTHER
import com.bellavia.app.update.UpdateTestKeys.SPARE
import com.bellavia.app.update.UpdateTestKeys.apk
import com.bellavia.app.update.UpdateTestKeys.sha
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkVerifierTest {
  private fun payload(apkSha: String, signerSha: String? = null) = ManifestVerifier.VerifiedPayload(
    "1.5", 5, 3, false, signerSha, listOf(ManifestVerifier.Artifact(UpdateTestKeys.ABI, UpdateTestKeys.URL, 3, apkSha)),
    emptyList(), null, null, 1,
  )

  /**
   * apkSha defaults to the file's real digest and min to 5, so a call given only a good file
   * passes.
   */
  private fun verify(file: File, apkSha: String = sha(file.readBytes()), abi: String = UpdateTestKeys.ABI, signerSha: String? = null, min: Long = 5) =
    ApkVerifier.verify(RuntimeEnvironment.getApplication(), file.path, abi, payload(apkSha, signerSha), min).failure

  @Test
  fun failsAtTheFirstBrokenCheckInOrder() {
    // The installed app is signed by CERT and OTHER; the release set holds CERT and SPARE.
    UpdateTestKeys.installedSigners(CERT, OTHER)
    val good = apk()
    assertEquals(Fail.OK, verify(good))
    // The digest is the good file's, so only the missing file can fail this call.
    assertEquals(Fail.FILE_MISSING, verify(File(good.parent, "gone.apk"), apkSha = sha(good.readBytes())))
    assertEquals(Fail.ABI_MISMATCH, verify(good, abi = "x86_64"))
    assertEquals(Fail.SHA256_MISMATCH, verify(good, apkSha = sha(byteArrayOf(0))))
    // An archive record with no signing info fails as BAD_ARCHIVE, ahead of the package check.
    assertEquals(Fail.BAD_ARCHIVE, verify(apk(cert = null)))
    assertEquals(Fail.PACKAGE_MISMATCH, verify(apk(pkg = "com.example.other")))
    // The APK's signer must be both an installed signer and in the release set. OTHER is only
    // installed and SPARE is only released; CERT is both.
    assertEquals(Fail.SIGNER_MISMATCH, verify(apk(cert = OTHER)))
    assertEquals(Fail.SIGNER_MISMATCH, verify(apk(cert = SPARE)))
    // A signer digest pinned in the manifest must match too. The APK is signed by CERT, so pinning
    // SPARE fails and pinning CERT passes.
    assertEquals(Fail.SIGNER_MISMATCH, verify(apk(), signerSha = sha(SPARE.toByteArray())))
    assertEquals(Fail.OK, verify(apk(), signerSha = sha(CERT.toByteArray())))
    // Against a minimum of 5 only the low part of the version code counts: 2005 and 3005 pass
    // while 3004 fails.
    assertEquals(Fail.DOWNGRADE, verify(apk(versionCode = 3004)))
    assertEquals(Fail.OK, verify(apk(versionCode = 3005)))
  }
}
