package com.bellavia.app.update

import android.util.Base64

/**
 * Доверенные ключи обновления + identity нашего package/sigcert.
 */
object UpdateKeys {

    /** Идентификатор схемы обновления. */
    const val SCHEME: String = "brlg-update/1"

    /** Доверенные публичные ключи Ed25519 по их id; ключ, не раскодированный из base64, становится пустым массивом. */
    val UPDATE_ED25519_PUBKEYS: Map<String, ByteArray> = mapOf(
        "brlg-upd-2027a" to decodeOrEmpty("dn54AChiqLdfvU2bxxtHHyKIXj8IqJ23y13SGjFBP1g="),
        "brlg-upd-2027b" to decodeOrEmpty("HzmYhYThBLYIBEKfa0stXwAzKhyuIRHPTBRlcYYhPHQ="),
    )

    /** SHA-256 (hex) доверенных сертификатов подписи релизной сборки. */
    val RELEASE_CERT_SHA256: Set<String> = setOf(
        "aa21ebabcb188b91fcbedd10c1861828b3d7c9b9111329a3174527fc2cf47e88",
    )

    /** Наш собственный пакет. */
    const val OUR_PACKAGE: String = "com.bellavia.app"

    /**
     * Invalid base64 yields an empty array instead of throwing during object initialization. One
     * bad entry therefore does not stop UpdateKeys from loading the other keys.
     */
    private fun decodeOrEmpty(b64: String): ByteArray = try {
        Base64.decode(b64, Base64.DEFAULT)
    } catch (_: Throwable) {
        ByteArray(0)
    }
}
