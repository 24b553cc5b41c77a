/*
 * Models a user's consent state and reduces it to one granted-or-not answer, with companion
 * factories that set the GDPR flag for each case.
 */
package com.valneria.sdk.core

data class ValneRiaConsent(
    val isUserSubjectToGDPR: Boolean,
    val hasConsentForDataUsage: Boolean?,
    val hasConsentForAdsPersonalization: Boolean?,
    val hasConsentForAdStorage: Boolean?
) {
    /**
     * Non-GDPR users are always granted; GDPR users need both data usage and ad storage exactly
     * true, so null counts as refused and ads personalization is ignored; example: (true, true,
     * null, true) gives true, (true, true, true, null) gives false.
     */
    val isConsentGranted: Boolean
        get() {
            if (!isUserSubjectToGDPR) return true
            return hasConsentForDataUsage == true && hasConsentForAdStorage == true
        }

    companion object {
        @JvmStatic
        fun forGDPRUser(
            hasConsentForDataUsage: Boolean?,
            hasConsentForAdsPersonalization: Boolean?,
            hasConsentForAdStorage: Boolean?
        ): ValneRiaConsent = ValneRiaConsent(
            isUserSubjectToGDPR = true,
            hasConsentForDataUsage = hasConsentForDataUsage,
            hasConsentForAdsPersonalization = hasConsentForAdsPersonalization,
            hasConsentForAdStorage = hasConsentForAdStorage
        )

        /**
         * Alias of forGDPRUser, with the same argument order.
         */
        @JvmStatic
        fun consentRequired(
            hasConsentForDataUsage: Boolean?,
            hasConsentForAdsPersonalization: Boolean?,
            hasConsentForAdStorage: Boolean?
        ): ValneRiaConsent = forGDPRUser(
            hasConsentForDataUsage,
            hasConsentForAdsPersonalization,
            hasConsentForAdStorage
        )

        /**
         * All three consent fields are null, which isConsentGranted never reads because the GDPR
         * flag is false.
         */
        @JvmStatic
        fun forNonGDPRUser(): ValneRiaConsent = ValneRiaConsent(
            isUserSubjectToGDPR = false,
            hasConsentForDataUsage = null,
            hasConsentForAdsPersonalization = null,
            hasConsentForAdStorage = null
        )

        /**
         * Alias of forNonGDPRUser.
         */
        @JvmStatic
        fun consentNotRequired(): ValneRiaConsent = forNonGDPRUser()
    }
}
