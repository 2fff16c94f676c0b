package com.bellavia.app.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.crypto.tink.subtle.Ed25519Verify

import java.nio.charset.StandardCharsets

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse and cryptographically verify a BRLG signed update manifest envelope.
 *
 * Envelope shape:
 * ```json
 * {
 *   "scheme": "brlg-update/1",
 *   "keyId": "<key id>",
 *   "payload": "<URL-safe base64 of UTF-8 JSON of the manifest fields>",
 *   "sig": "<base64 of 64-byte Ed25519 signature over the PAYLOAD BYTES>"
 * }
 * ```
 *
 * Verification (signature-first, then parse):
 *  1. base64-decode `sig`, Ed25519-verify over the raw `payload` bytes. Any
 *     failure (unknown keyId, bad sig, malformed base64, malformed envelope,
 *     unparseable payload) → [Fail.SIGNATURE_INVALID].
 *  2. Only AFTER the signature verifies: parse the payload JSON, then enforce
 *     the anti-rollback monotonic sequence number `manifest_seq` —
 *     `seq >= persisted_high_water` else [Fail.STALE_MANIFEST].
 *
 * The seq high-water is read from and persisted to an
 * EncryptedSharedPreferences file.
 */
object ManifestVerifier {

    /** One per-ABI APK artifact entry. */
    data class Artifact(
        val abi: String,
        val url: String,
        val sizeBytes: Long,
        val sha256: String,
    )

    /** Verification verdict. */
    enum class Fail {
        /** Verified + accepted. */
        OK,

        /** Bad/missing/malformed signature, unknown keyId, or malformed envelope. */
        SIGNATURE_INVALID,

        /** manifest_seq < persisted high-water, or the high-water could not be read. */
        STALE_MANIFEST,
    }

    /**
     * Parsed + verified manifest payload.
     *
     * `signerCertSha256` is the emitter's declared cert-SHA-256, already
     * lowercased (or null when absent). `changelogRu`/`changelogEn`
     * are surfaced separately.
     */
    data class VerifiedPayload(
        val version: String,
        val versionCode: Long,
        val minSupportedVersionCode: Long,
        val mandatory: Boolean,
        val signerCertSha256: String?,
        val artifacts: List<Artifact>,
        val mirrors: List<String>,
        val changelogRu: String?,
        val changelogEn: String?,
        val seq: Long,
    )

    /** Verification verdict together with the payload it accepted. */
    data class Outcome(
        val failure: Fail,
        /** Non-null iff [failure] is [Fail.OK]. */
        val payload: VerifiedPayload?,
    )

    /**
     * Renaming this file or the key below loses the stored high-water. The next read then returns
     * the default 0, which resets anti-rollback.
     */
    private const val SECURE_PREFS = "berloga_update_secure"
    private const val KEY_SEQ_HIGH_WATER = "seq_high_water"

    /**
     * Verifies and (on success) monotonic-records `manifest_seq` into the
     * EncryptedSharedPreferences high-water.
     *
     * Returns the parsed [VerifiedPayload] ONLY when the signature verifies AND
     * `manifest_seq` is not below the persisted high-water (`>= persisted`); the
     * caller MUST NOT trust any field of a non-OK outcome.
     *
     * Never throws — every shape/crypto exception collapses to a failure verdict.
     */
    fun verify(context: Context, envelopeB64: String): Outcome {
        return try {
            val envelopeJson = String(Base64.decode(envelopeB64, Base64.DEFAULT), StandardCharsets.UTF_8)
            val envelope = JSONObject(envelopeJson)

            // A missing scheme reads as "", so only an exact "brlg-update/1" passes. Any other
            // version is rejected, not parsed.
            if (envelope.optString("scheme") != UpdateKeys.SCHEME) {
                return Outcome(Fail.SIGNATURE_INVALID, null)
            }
            // Accepts either "keyId" or "key_id"; when both are present, "keyId" wins.
            val keyId = envelope.optString("keyId", envelope.optString("key_id"))
            val pubkey = UpdateKeys.UPDATE_ED25519_PUBKEYS[keyId] ?: return Outcome(Fail.SIGNATURE_INVALID, null)
            // Ed25519 public keys are 32 bytes; any other length is rejected before a verifier is
            // built.
            if (pubkey.size != Ed25519Verify.PUBLIC_KEY_LEN) return Outcome(Fail.SIGNATURE_INVALID, null)

            val payloadB64 = envelope.optString("payload")
            val sigB64 = envelope.optString("sig")
            if (payloadB64.isEmpty() || sigB64.isEmpty()) return Outcome(Fail.SIGNATURE_INVALID, null)

            // The payload uses the URL-safe alphabet, while the envelope and sig use the standard
            // one. The signature covers these decoded bytes, not the base64 text.
            val payloadBytes = Base64.decode(payloadB64, Base64.URL_SAFE)
            val sigBytes = Base64.decode(sigB64, Base64.DEFAULT)

            try {
                // Throws on a mismatch or a signature that is not 64 bytes; either way the verdict
                // is SIGNATURE_INVALID.
                Ed25519Verify(pubkey).verify(sigBytes, payloadBytes)
            } catch (_: Throwable) {
                return Outcome(Fail.SIGNATURE_INVALID, null)
            }

            // SIGNATURE VERIFIED — only now is the payload parsed for field extraction.
            val parsed = parsePayload(payloadBytes) ?: return Outcome(Fail.SIGNATURE_INVALID, null)

            // Anti-rollback: seq must not drop below the persisted high-water;
            // an unreadable high-water is treated as stale.
            val lastSeq = readSeqHighWater(context)
            // An equal seq passes, so the same manifest can be verified again. A failed read
            // returns null and is treated as stale rather than as 0.
            if (lastSeq == null || parsed.seq < lastSeq) {
                return Outcome(Fail.STALE_MANIFEST, null)
            }
            // Here parsed.seq >= lastSeq, so this stores parsed.seq. Write errors are swallowed,
            // so OK can be returned even if nothing was persisted.
            persistSeqHighWater(context, max(parsed.seq, lastSeq))

            Outcome(Fail.OK, parsed)
        } catch (_: Throwable) {
            // Base64 IllegalArgumentException and JSONException from the envelope also end up here
            // as SIGNATURE_INVALID.
            Outcome(Fail.SIGNATURE_INVALID, null)
        }
    }

    /** Parses the canonical payload JSON into a [VerifiedPayload]; null on malformed JSON. */
    private fun parsePayload(payloadBytes: ByteArray): VerifiedPayload? {
        return try {
            val payloadJson = String(payloadBytes, StandardCharsets.UTF_8)
            val payload = JSONObject(payloadJson)

            val artifactsArr: JSONArray? = payload.optJSONArray("artifacts")
            val artifacts = ArrayList<Artifact>()
            if (artifactsArr != null) {
                for (i in 0 until artifactsArr.length()) {
                    // Entries that are not JSON objects are skipped without failing the whole
                    // payload.
                    val a = artifactsArr.optJSONObject(i) ?: continue
                    artifacts.add(
                        Artifact(
                            abi = a.optString("abi"),
                            url = a.optString("url"),
                            sizeBytes = a.optLong("size_bytes", 0L),
                            // Normalize sha256 to lowercase hex.
                            sha256 = a.optString("sha256").lowercase(),
                        ),
                    )
                }
            }

            val mirrorsArr: JSONArray? = payload.optJSONArray("mirrors")
            val mirrors = ArrayList<String>()
            if (mirrorsArr != null) {
                for (i in 0 until mirrorsArr.length()) {
                    val url = mirrorsArr.optString(i)
                    // Empty strings are dropped; non-string entries are kept in their string form.
                    if (url.isNotEmpty()) mirrors.add(url)
                }
            }

            val changelog = payload.optJSONObject("changelog")

            // A missing manifest_seq parses as 0. That passes only while the stored high-water is
            // still 0.
            VerifiedPayload(
                version = payload.optString("version"),
                versionCode = payload.optLong("version_code", 0L),
                minSupportedVersionCode = payload.optLong("min_supported_version_code", 0L),
                mandatory = payload.optBoolean("mandatory", false),
                signerCertSha256 = payload.optString("signer_cert_sha256").takeIf { it.isNotEmpty() }?.lowercase(),
                artifacts = artifacts,
                mirrors = mirrors,
                changelogRu = changelog?.optString("ru")?.takeIf { it.isNotEmpty() },
                changelogEn = changelog?.optString("en")?.takeIf { it.isNotEmpty() },
                seq = payload.optLong("manifest_seq", 0L),
            )
        } catch (_: Throwable) {
            // The caller maps null to SIGNATURE_INVALID even though the signature itself verified.
            null
        }
    }

    /**
     * Reads the persisted `manifest_seq` high-water (0 when never stored).
     *
     * Any EncryptedSharedPreferences / decryption failure collapses to null
     * instead of throwing.
     */
    private fun readSeqHighWater(context: Context): Long? =
        runCatching { securePrefs(context).getLong(KEY_SEQ_HIGH_WATER, 0L) }.getOrNull()

    private fun persistSeqHighWater(context: Context, seq: Long) {
        // apply() writes asynchronously, and any failure is discarded.
        runCatching { securePrefs(context).edit().putLong(KEY_SEQ_HIGH_WATER, seq).apply() }
    }

    /** Opens the encrypted preferences file that holds the seq high-water. */
    private fun securePrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // AES256_SIV encrypts pref keys deterministically so lookups by name still work, while
        // values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
