package com.valneria.sdk.core.attribution

/**
 * TikTok click ID validator for attribution.
 * TikTok uses the ttclid parameter for click tracking.
 */
object TikTokClickIdValidator {
    private val CLICK_ID_PATTERN = Regex("^[A-Za-z0-9_-]{20,}$")

    fun hasValidClickId(referrerMap: Map<String, String>): Boolean {
        return isValid(referrerMap["ttclid"])
    }

    private fun isValid(clickId: String?): Boolean {
        if (clickId.isNullOrBlank()) {
            return false
        }

        if (!CLICK_ID_PATTERN.matches(clickId)) {
            return false
        }

        return true
    }
}
