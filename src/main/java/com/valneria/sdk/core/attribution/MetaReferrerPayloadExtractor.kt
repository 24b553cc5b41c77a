/*
 * Pulls an encrypted payload, a hex data string plus a hex nonce, out of a referrer's utm_content
 * value. Referrer strings become key/value maps, and utm_content is parsed as JSON, first as-is
 * and then URL-decoded. The nested "source" object must hold a 24-hex-character nonce and at least
 * 32 hex characters of data, and any failure yields null.
 */
package com.valneria.sdk.core.attribution

import java.net.URLDecoder
import org.json.JSONObject

/**
 * Extracts the Meta encrypted install-referrer payload from utm_content.
 */
object MetaReferrerPayloadExtractor {
    private const val AES_GCM_NONCE_HEX_LENGTH = 24
    private const val MIN_ENCRYPTED_DATA_HEX_LENGTH = 32

    private val HEX_PATTERN = Regex("^[0-9a-fA-F]+$")

    data class MetaEncryptedPayload(
        val data: String,
        val nonce: String
    )

    fun extractFromReferrerMap(referrerMap: Map<String, String>): MetaEncryptedPayload? {
        return extractFromUtmContent(referrerMap["utm_content"])
    }

    fun extractFromReferrerString(referrer: String?): MetaEncryptedPayload? {
        if (referrer.isNullOrBlank()) {
            return null
        }

        // Each entry splits on its first "=" only, so values may contain "=". Entries without "="
        // are dropped, a repeated key keeps its last value, and values stay URL-encoded here.
        val params = referrer
            .split("&")
            .mapNotNull { entry ->
                val parts = entry.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .toMap()

        return extractFromReferrerMap(params)
    }

    fun extractFromUtmContent(utmContent: String?): MetaEncryptedPayload? {
        if (utmContent.isNullOrBlank()) {
            return null
        }

        parseJsonPayload(utmContent)?.let { return it }

        // The decoded attempt covers values like "%7B%22source%22...", which fail the raw parse.
        val decoded = safeUrlDecode(utmContent)
        parseJsonPayload(decoded)?.let { return it }

        return null
    }

    private fun parseJsonPayload(candidate: String): MetaEncryptedPayload? {
        return try {
            val root = JSONObject(candidate)
            val source = root.optJSONObject("source") ?: return null

            val data = source.optString("data", "")
            val nonce = source.optString("nonce", "")

            val valid = nonce.length == AES_GCM_NONCE_HEX_LENGTH &&
                HEX_PATTERN.matches(nonce) &&
                data.length >= MIN_ENCRYPTED_DATA_HEX_LENGTH &&
                HEX_PATTERN.matches(data)

            if (!valid) {
                null
            } else {
                MetaEncryptedPayload(data = data, nonce = nonce)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun safeUrlDecode(value: String): String {
        return try {
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Exception) {
            // Malformed escapes such as "%zz" make decode throw. The input comes back unchanged,
            // so the second parse fails and yields null.
            value
        }
    }
}
