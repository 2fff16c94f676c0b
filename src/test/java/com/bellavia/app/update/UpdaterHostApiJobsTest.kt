/*
 * Exercises UpdaterHostApi from Dart on a started MainActivity: manifest and APK verification, the
 * install session, the unknown-sources permission, and the ABI, version and signer queries.
 * CommittingSession takes over the session commit, so the test holds the status IntentSender and
 * decides when the install ends and with which status. KeystoreRule supplies the keystore the
 * manifest verifier needs.
 */
package com.bellavia.app.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.bellavia.app.DartUpdaterCodec
import com.bellavia.app.MainActivity
import com.bellavia.app.channel.InstallPhase
import com.bellavia.app.channel.InstallReport
import com.bellavia.app.channel.ManifestVerdict
import com.bellavia.app.channel.VerifyFailure
import com.bellavia.app.channel.VerifyReport
import com.bellavia.app.channel.VerifyRequest
import com.bellavia.app.startActivity
import com.bellavia.app.update.UpdateTestKeys.ABI
import com.bellavia.app.update.UpdateTestKeys.CERT
import com.bellavia.app.update.UpdateTestKeys.URL
import com.bellavia.app.update.UpdateTestKeys.envelope
import com.bellavia.app.update.UpdateTestKeys.manifest
import com.bellavia.app.update.UpdateTestKeys.sha
import com.bellavia.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs

/**
 * A commit as Android's: the status comes later in the installer's broadcast, which the test sends.
 * Robolectric's own commit broadcasts at once with no status extra, which reads as a failure.
 */
@Implements(PackageInstaller.Session::class)
class CommittingSession : ShadowPackageInstaller.ShadowSession() {
  @Implementation
  override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }

  /**
   * Static, so it outlives a test; install() clears it before each install so waitFor sees only
   * the new commit.
   */
  companion object { @Volatile var committed: IntentSender? = null }
}

/** UpdaterHostApi's jobs, reached from Dart over the engine's messenger of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CommittingSession::class])
class UpdaterHostApiJobsTest {
  @get:Rule val keystore = KeystoreRule()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The digest pinned as signer in request() and expected back from the verify and signer queries.
   */
  private val certSha = sha(CERT.toByteArray())

  /**
   * Builds a fresh APK, then a manifest naming its digest and pinning CERT, so verification passes
   * when the installed app is signed by CERT.
   */
  private fun request() = UpdateTestKeys.apk().let { VerifyRequest(envelope(manifest(apkSha = sha(it.readBytes()), signerSha = certSha)), it.path, ABI) }

  /** Dart's install call, its reply kept in [replies]; gives the committed session's status sender. */
  private fun install(activity: ActivityController<MainActivity>, replies: MutableList<Any?>): IntentSender {
    UpdateTestKeys.installedSigners(CERT)
    // Registers 10,000 total, free and available blocks for filesDir, so StatFs on it reports free
    // space.
    ShadowStatFs.registerStats(app.filesDir, 10_000, 10_000, 10_000)
    CommittingSession.committed = null
    val codec = DartUpdaterCodec()
    // Sent raw on the messenger with a reply callback, because install's reply arrives only after
    // the test sends the status broadcast.
    activity.get().flutterEngine.dartExecutor.binaryMessenger
      .send("dev.flutter.pigeon.berloga.UpdaterHostApi.install", codec.encodeMessage(listOf(request()))) { replies += codec.decodeMessage(it) }
    waitFor { CommittingSession.committed != null }
    return CommittingSession.committed!!
  }

  @Test
  fun verifyManifestGivesTheSignedFields() {
    val (_, dart) = startActivity()
    // Any 64 hex characters will do. The manifest writes them upper-cased and the verdict gives
    // them back lower-cased.
    val apkSha = "ab".repeat(32)
    // Each field traces to manifest(): version code 5, minimum 3, mandatory, version "1.5", both
    // changelog texts, one artifact's ABI, URL, digest and size, and the mirror list.
    val verdict = ManifestVerdict(true, VerifyFailure.OK, 5, 3, true, "1.5", "Исправления", "Fixes", listOf(ABI), listOf(URL), listOf(apkSha), listOf(3L), listOf("https://mirror.test"))
    assertEquals(listOf(verdict), dart.call("UpdaterHostApi", "verifyManifest", listOf(envelope(manifest(apkSha = apkSha)))))
  }

  @Test
  fun verifyChecksTheManifestThenTheApk() {
    UpdateTestKeys.installedSigners(CERT)
    val (_, dart) = startActivity()
    val request = request()
    val report = VerifyReport(true, VerifyFailure.OK, certSha, certSha, sha(java.io.File(request.apkPath).readBytes()), 5)
    assertEquals(listOf(report), dart.call("UpdaterHostApi", "verify", listOf(request)))
  }

  @Test
  fun installCommitsASessionAndReportsPhasesUntilSuccess() {
    val (activity, dart) = startActivity()
    val phases = dart.listen("UpdaterFlutterApi", "onInstallPhase")
    val replies = mutableListOf<Any?>()
    val sender = install(activity, replies)
    val pending = app.getSharedPreferences("berloga_update", 0)
    // pending_version is already 5, the manifest's version code, before the installer reports
    // anything.
    assertEquals(5L, pending.getLong("pending_version", -1))
    // Plays the installer's status broadcast with STATUS_SUCCESS.
    sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    waitFor { replies.isNotEmpty() }
    val success = InstallReport(InstallPhase.SUCCESS, true, 0, null)
    assertEquals(listOf(listOf(success)), replies)
    // Success clears pending_version again.
    assertEquals(-1L, pending.getLong("pending_version", -1))
    // Dart first hears INSTALLING with no result yet, then the same SUCCESS report that answers
    // the call.
    assertEquals(listOf(listOf(InstallReport(InstallPhase.INSTALLING, false, -1, null)), listOf(success)), phases)
  }

  @Test
  fun cancelInstallAbandonsTheSession() {
    val (activity, dart) = startActivity()
    install(activity, mutableListOf())
    val installer = app.packageManager.packageInstaller
    // install() left exactly one open session, and cancelInstall abandons it.
    assertEquals(1, installer.mySessions.size)
    assertEquals(listOf(null), dart.call("UpdaterHostApi", "cancelInstall"))
    assertEquals(0, installer.mySessions.size)
  }

  @Test
  fun unknownSourcesPermissionAndItsSettings() {
    val (activity, dart) = startActivity()
    assertEquals(listOf(false), dart.call("UpdaterHostApi", "canRequestPackageInstalls"))
    // Only the permission changes, and the same call then answers true.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(listOf(true), dart.call("UpdaterHostApi", "canRequestPackageInstalls"))
    dart.call("UpdaterHostApi", "openInstallUnknownAppsSettings")
    val started = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
    // The settings screen opens for this app's own package.
    assertEquals(Uri.parse("package:com.bellavia.app"), started.data)
  }

  @Test
  fun abisVersionAndSigner() {
    // The reported ABIs are Build's supported list, in its order.
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "x86_64"))
    // Version code 2013 comes back as 13, only its low part.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2013
    UpdateTestKeys.installedSigners(CERT)
    val (_, dart) = startActivity()
    assertEquals(listOf(listOf("arm64-v8a", "x86_64")), dart.call("UpdaterHostApi", "supportedAbis"))
    assertEquals(listOf(13L), dart.call("UpdaterHostApi", "currentVersionCode"))
    assertEquals(listOf(certSha), dart.call("UpdaterHostApi", "installedSignerSha256"))
  }
}
