/*
 * Checks ManifestVerifier's envelope and replay rules. KeystoreRule registers a keystore, which
 * the stored manifest-sequence high-water needs.
 */
package com.bellavia.app.update

import com.bellavia.app.update.ManifestVerifier.Fail
import com.bellavia.app.update.UpdateTestKeys.envelope
import com.bellavia.app.update.UpdateTestKeys.manifest
import com.google.crypto.tink.subtle.Ed25519Sign
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class ManifestVerifierTest {
  @get:Rule val keystore = KeystoreRule()

  private fun verify(envelope: String) = ManifestVerifier.verify(RuntimeEnvironment.getApplication(), envelope).failure

  @Test
  fun rejectsWrongSchemeUnknownKeyAndBadSignature() {
    assertEquals(Fail.OK, verify(envelope(manifest())))
    // A wrong scheme, an unknown key id and a foreign signature all give the same
    // SIGNATURE_INVALID.
    assertEquals(Fail.SIGNATURE_INVALID, verify(envelope(manifest(), scheme = "brlg-update/2")))
    assertEquals(Fail.SIGNATURE_INVALID, verify(envelope(manifest(), keyId = "brlg-upd-unknown")))
    // A fresh key pair that is never registered in UpdateKeys.
    val stranger = Ed25519Sign(Ed25519Sign.KeyPair.newKeyPair().privateKey)
    assertEquals(Fail.SIGNATURE_INVALID, verify(envelope(manifest(), by = stranger)))
  }

  @Test
  fun seqBelowTheHighWaterIsStaleAndEqualPasses() {
    // Sequence 5 sets the high-water. 4 is then stale while 5 passes again, so only a lower
    // sequence is refused.
    assertEquals(Fail.OK, verify(envelope(manifest(seq = 5))))
    assertEquals(Fail.STALE_MANIFEST, verify(envelope(manifest(seq = 4))))
    assertEquals(Fail.OK, verify(envelope(manifest(seq = 5))))
    // Without a keystore the high-water can't be read: stale, not 0.
    Security.removeProvider("AndroidKeyStore")
    // Even the higher sequence 9 fails once the keystore provider is gone.
    assertEquals(Fail.STALE_MANIFEST, verify(envelope(manifest(seq = 9))))
  }
}
