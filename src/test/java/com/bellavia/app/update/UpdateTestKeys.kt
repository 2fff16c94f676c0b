/*
 * Test fixtures for the update code: an in-memory AndroidKeyStore provider, a generated Ed25519
 * key registered as trusted, three fake signing certificates, and builders for signed manifest
 * envelopes and for APK files described by the shadow package manager. KeystoreRule installs the
 * provider around each test. TestAesKeyGenerator puts every key it makes into KEYS and
 * TestKeyStore serves them back by alias, so a key made through KeyGenerator is found again
 * through KeyStore. The trust changes in UpdateTestKeys exist only after that object is first
 * used.
 */
package com.bellavia.app.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.security.keystore.KeyGenParameterSpec
import com.google.crypto.tink.subtle.Ed25519Sign
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.security.Key
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

/**
 * Shared by both classes below and private to this file. Nothing here clears it, so keys outlive
 * KeystoreRule's after().
 */
private val KEYS = Collections.synchronizedMap(mutableMapOf<String, Key>())

/** AndroidKeyStore's in-memory part that MasterKey and tink use: secret keys by alias. */
class TestKeyStore : KeyStoreSpi() {
  override fun engineGetKey(alias: String, password: CharArray?) = KEYS[alias]
  override fun engineContainsAlias(alias: String) = alias in KEYS
  // Every stored alias is a key entry; this store has no certificate entries.
  override fun engineIsKeyEntry(alias: String) = alias in KEYS
  // Nothing to load, because the map is the whole store.
  override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
  override fun engineSize() = KEYS.size
  override fun engineAliases() = Collections.enumeration(KEYS.keys)
  override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
  // No certificates are kept, so chain, certificate and creation-date lookups give null.
  override fun engineGetCertificateChain(alias: String) = null
  override fun engineGetCertificate(alias: String) = null
  override fun engineGetCreationDate(alias: String) = null
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<java.security.cert.Certificate>?) = TODO()
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<java.security.cert.Certificate>?) = TODO()
  override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = TODO()
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
  override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
}

/** AndroidKeyStore's AES KeyGenerator: a key of the spec's size, kept under the spec's alias. */
class TestAesKeyGenerator : KeyGeneratorSpi() {
  private lateinit var spec: KeyGenParameterSpec
  override fun engineInit(random: SecureRandom?) = TODO()
  override fun engineInit(keysize: Int, random: SecureRandom?) = TODO()
  /**
   * The spec is kept for its key size and alias, both read when the key is generated.
   */
  override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
  /**
   * Key size is in bits, so a 256-bit spec gives 32 random bytes. The key is stored under the
   * spec's alias and also returned.
   */
  override fun engineGenerateKey() = SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
    .also { KEYS[spec.keystoreAlias] = it }
}

/** Serves "AndroidKeyStore" during a test, as a device would; Robolectric has none. */
class KeystoreRule : ExternalResource() {
  override fun before() {
    // The provider is named "AndroidKeyStore", so lookups by that provider name find the two
    // classes registered below.
    Security.addProvider(object : Provider("AndroidKeyStore", "1", "test") {
      init {
        put("KeyStore.AndroidKeyStore", TestKeyStore::class.java.name)
        put("KeyGenerator.AES", TestAesKeyGenerator::class.java.name)
      }
    })
  }

  /**
   * Removal is by name. After a test that already removed the provider, this returns silently.
   */
  override fun after() = Security.removeProvider("AndroidKeyStore")
}

/** A trusted update key, certificates, manifests and APKs for the update tests. */
object UpdateTestKeys {
  /**
   * A new pair for each JVM run; only its public half leaves this object, through UpdateKeys.
   */
  private val pair = Ed25519Sign.KeyPair.newKeyPair()
  val signer = Ed25519Sign(pair.privateKey)
  /**
   * The tests compare these certificates by the SHA-256 of their bytes.
   */
  val CERT = Signature(byteArrayOf(1, 2, 3))
  val OTHER = Signature(byteArrayOf(4, 5))
  val SPARE = Signature(byteArrayOf(6))
  const val ABI = "arm64-v8a"
  const val URL = "https://updates.test/b.apk"

  init {
    // Trusts the test key under id "test", the default keyId of envelope().
    @Suppress("UNCHECKED_CAST")
    (UpdateKeys.UPDATE_ED25519_PUBKEYS as MutableMap<String, ByteArray>)["test"] = pair.publicKey
    // RELEASE_CERT_SHA256 is an immutable singleton: the test swaps in a copy that also trusts CERT and SPARE.
    val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val field = UpdateKeys::class.java.getDeclaredField("RELEASE_CERT_SHA256")
    // Writes the widened set straight into the static field's memory slot, which ordinary
    // assignment to a val cannot do.
    u.putObject(u.staticFieldBase(field), u.staticFieldOffset(field), UpdateKeys.RELEASE_CERT_SHA256 + sha(CERT.toByteArray()) + sha(SPARE.toByteArray()))
  }

  /**
   * Lowercase hex, two digits per byte: the byte 0x0A becomes "0a", and a digest is 64 characters.
   */
  fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * The payload is signed as raw bytes and carried as URL-safe base64. The signature and the whole
   * outer JSON use standard base64.
   */
  fun envelope(payload: String, keyId: String = "test", scheme: String = "brlg-update/1", by: Ed25519Sign = signer): String {
    val bytes = payload.toByteArray()
    val json = JSONObject().put("scheme", scheme).put("keyId", keyId)
      .put("payload", Base64.getUrlEncoder().encodeToString(bytes))
      .put("sig", Base64.getEncoder().encodeToString(by.sign(bytes)))
    return Base64.getEncoder().encodeToString(json.toString().toByteArray())
  }

  /**
   * Version code 5 and minimum 3 are what the tests expect back. apkSha is written upper-cased,
   * and with org.json a null signerSha leaves signer_cert_sha256 out.
   */
  fun manifest(seq: Long = 1, apkSha: String = "", signerSha: String? = null): String = JSONObject()
    .put("version", "1.5").put("version_code", 5).put("min_supported_version_code", 3).put("mandatory", true)
    .put("manifest_seq", seq).put("signer_cert_sha256", signerSha).put("mirrors", JSONArray(listOf("https://mirror.test")))
    .put("changelog", JSONObject().put("ru", "Исправления").put("en", "Fixes"))
    .put("artifacts", JSONArray().put(JSONObject().put("abi", ABI).put("url", URL).put("size_bytes", 3).put("sha256", apkSha.uppercase())))
    .toString()

  /**
   * Robolectric's SigningInfo is filled through its shadow.
   */
  fun signing(vararg certs: Signature) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(*certs)) }

  /** The installed app signed by [certs]. */
  fun installedSigners(vararg certs: Signature) {
    val app = RuntimeEnvironment.getApplication()
    // Changes the package manager's own record for this app, so later lookups see the new signers.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(*certs)
  }

  /** A downloaded APK whose archive the package manager reads as [pkg] at [versionCode], signed by [cert]. */
  fun apk(pkg: String = UpdateKeys.OUR_PACKAGE, versionCode: Long = 2005, cert: Signature? = CERT): File {
    val app = RuntimeEnvironment.getApplication()
    // Always the same path and the same three bytes, so each call overwrites the previous APK and
    // the digest never changes.
    val file = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(7, 8, 9)) }
    // Registers what the package manager's archive lookup returns for this path; the three bytes
    // are never parsed as an archive.
    shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().also {
      it.packageName = pkg
      it.longVersionCode = versionCode
      // A null cert leaves signingInfo null.
      it.signingInfo = cert?.let { c -> signing(c) }
    })
    return file
  }
}
