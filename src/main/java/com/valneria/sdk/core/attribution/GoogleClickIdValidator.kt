package com.valneria.sdk.core.attribution

/**
 * Detects whether a Google Install Referrer `referrerMap` carries a
 * Google click identifier (`gclid` or `gbraid`).
 *
 * This is a pure format check — it does **not** verify the ID against
 * Google Ads. A click ID that merely looks plausible is accepted.
 */
internal object GoogleClickIdValidator {
    // Click ID: URL-safe token (alphanumeric, _, -), 20+ chars.
    private val CLICK_ID_PATTERN = Regex("^[A-Za-z0-9_-]{20,}$")

    /**
     * Null or empty fails here. The pattern also needs 20 or more characters, so a 19-character
     * token fails.
     */
    private fun isValid(value: String?): Boolean {
        if (value.isNullOrEmpty()) return false
        return CLICK_ID_PATTERN.matches(value)
    }

    /**
     * A missing key reads as null and counts as not valid.
     */
    fun hasValidClickId(referrerMap: Map<String, String>): Boolean {
        // Either a valid GCLID or a valid GBRAID qualifies.
        return isValid(referrerMap["gclid"]) || isValid(referrerMap["gbraid"])
    }
}
