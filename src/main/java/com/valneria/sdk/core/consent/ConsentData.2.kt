package com.valneria.sdk.core.consent

import kotlin.text.getOrNull

/**
 * Helpers that tell whether a given consent decision is withheld for the
 * supplied [ConsentData].
 *
 * - Manual: a decision is withheld when `gdpr_applies` is set and the matching
 *   flag is not explicitly `true`.
 * - TCF: only relevant when `gdpr_applies == 1`. Positions checked in
 *   `purpose_consents` / `purpose_legitimate_interests`: `[0]` Ad Storage,
 *   `[3]` Personalize Ads, `[6]` User Data.
 * - GPP: never reported as withheld.
 */

// A purpose that is missing from `purpose_consents` counts as "consent not
// given", since there is no accept signal for it.
fun ConsentData.isAdStorageDisallowed(): Boolean = when (this) {
    is ConsentData.Manual -> gdpr_applies && ad_storage_enabled != true
    is ConsentData.TCF -> {
        // Index 0 is the first character, so "1000" allows ad storage while "0111" disallows it.
        val consent = purpose_consents.getOrNull(0)
        gdpr_applies == 1 && (consent == null || consent != '1')
    }
    is ConsentData.GPP -> false
}

/**
 * For Manual, a null flag counts as withheld, the same as false.
 */
fun ConsentData.isPersonalizationDisallowed(): Boolean = when (this) {
    is ConsentData.Manual -> gdpr_applies && ad_personalization_enabled != true
    is ConsentData.TCF -> {
        // Index 3 is the fourth character, so "111" has nothing there and personalization is
        // disallowed when gdpr_applies == 1.
        val consent = purpose_consents.getOrNull(3)
        gdpr_applies == 1 && (consent == null || consent != '1')
    }
    is ConsentData.GPP -> false
}

fun ConsentData.isDataUsageDisallowed(): Boolean = when (this) {
    is ConsentData.Manual -> gdpr_applies && ad_user_data_enabled != true
    is ConsentData.TCF -> {
        val consent = purpose_consents.getOrNull(6)
        val legitimateInterest = purpose_legitimate_interests.getOrNull(6)
        // Unlike the other purposes, a '1' in either string allows data usage. An index past the
        // end yields null, which is never '1', so it counts as absent.
        gdpr_applies == 1 && consent != '1' && legitimateInterest != '1'
    }
    is ConsentData.GPP -> false
}

/**
 * True when a GDPR scope was declared (`gdpr_applies == true`) for a Manual
 * consent, neither `ad_storage_enabled` nor `ad_user_data_enabled` is `false`,
 * and at least one of them is `null`, i.e. the scope was declared without a
 * full answer. Always `false` for TCF and GPP.
 */
fun ConsentData.isScopeDeclaredWithoutAnswer(): Boolean = when (this) {
    is ConsentData.Manual ->
        gdpr_applies &&
            ad_storage_enabled != false &&
            ad_user_data_enabled != false &&
            (ad_storage_enabled == null || ad_user_data_enabled == null)
    is ConsentData.TCF -> false
    is ConsentData.GPP -> false
}
