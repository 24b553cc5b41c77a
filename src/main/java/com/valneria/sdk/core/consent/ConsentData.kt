/*
 * Finds the consent state that consent-management platforms store in SharedPreferences under IAB
 * TCF and GPP keys, and turns it, along with manually supplied flags, into one of three
 * ConsentData variants. The companion's loaders scan caller-supplied stores first, then a fixed
 * list of store names, and return the first store whose values pass validation. Every key read
 * goes through prefs.all and converts the stored type, so a key may hold an int, long, boolean or
 * string. Extension functions at the end answer per-purpose questions from whichever variant was
 * loaded. The companion keeps no state of its own.
 */
package com.valneria.sdk.core.consent

import android.content.Context
import android.content.SharedPreferences

import com.valneria.sdk.utils.ASLogger
import com.google.gson.annotations.SerializedName
import kotlin.text.getOrNull

sealed class ConsentData {
    abstract val type: String

    /**
     * Consent is passed in directly rather than read from a CMP; a null flag means no answer, and
     * the helpers below treat it as not granted whenever gdpr_applies is true.
     */
    data class Manual(
        @SerializedName("type")
        override val type: String = "manual",
        @SerializedName("gdpr_applies")
        val gdpr_applies: Boolean,
        @SerializedName("ad_user_data_enabled")
        val ad_user_data_enabled: Boolean?,
        @SerializedName("ad_personalization_enabled")
        val ad_personalization_enabled: Boolean?,
        @SerializedName("ad_storage_enabled")
        val ad_storage_enabled: Boolean?,
    ) : ConsentData()

    /**
     * Mirrors the IABTCF_ keys; numeric fields hold -1 when the key was absent or could not be
     * parsed, and the purpose strings are read by position, one character per purpose.
     */
    data class TCF(
        @SerializedName("type")
        override val type: String = "tcf",
        @SerializedName("cmp_sdk_version")
        val cmp_sdk_version: Int,
        @SerializedName("tcstring")
        val tcstring: String,
        @SerializedName("cmp_sdk_id")
        val cmp_sdk_id: Int,
        @SerializedName("gdpr_applies")
        val gdpr_applies: Int,
        @SerializedName("policy_version")
        val policy_version: Int,
        @SerializedName("purpose_consents")
        val purpose_consents: String,
        @SerializedName("purpose_legitimate_interests")
        val purpose_legitimate_interests: String,
    ) : ConsentData()

    /**
     * When tryReadGpp builds this, the string is non-blank and at least one section ID is present,
     * each of them positive.
     */
    data class GPP(
        @SerializedName("type")
        override val type: String = "gpp",
        @SerializedName("gpp_string")
        val gpp_string: String,
        @SerializedName("gpp_sid")
        val gpp_sid: List<Int>,
    ) : ConsentData()

    companion object {
        /**
         * Reading through prefs.all instead of getInt means a value stored with another type does
         * not throw; for example "2" gives 2, true gives 1, and "abc" or a missing key gives -1,
         * which callers test for as the not-set marker.
         */
        private fun readIabInt(prefs: SharedPreferences, key: String): Int {
            return when (val value = prefs.all[key]) {
                is Int -> value
                is Long -> value.toInt()
                is Boolean -> if (value) 1 else 0
                is String -> value.toIntOrNull() ?: -1
                else -> -1
            }
        }

        /**
         * A missing key and any non-string value, such as a number stored under the key, both give
         * null.
         */
        private fun readIabString(prefs: SharedPreferences, key: String): String? {
            val value = prefs.all[key]
            return value as? String
        }

        private fun hasCmpMarker(prefs: SharedPreferences): Boolean {
            val cmpId = readIabInt(prefs, "IABTCF_CmpSdkID")
            val gppVersion = readIabInt(prefs, "IABGPP_HDR_Version")
            val gppString = readIabString(prefs, "IABGPP_HDR_GppString")
            // One signal is enough: a positive TCF CMP ID, a positive GPP header version or a
            // non-blank GPP string; the -1 from a missing key fails both > 0 tests.
            return cmpId > 0 || gppVersion > 0 || !gppString.isNullOrBlank()
        }

        /**
         * These stores are searched in this order, and the first is the app's default preferences
         * file name.
         */
        private fun defaultStoreNames(context: Context): List<String> {
            return listOf(
                "${context.packageName}_preferences",
                "IABTCF",
                "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__",
                "cmp_sdk_preferences",
            )
        }

        private fun tryReadTcf(prefs: SharedPreferences): TCF? {
            val tcstring = readIabString(prefs, "IABTCF_TCString")
            val gdprApplies = readIabInt(prefs, "IABTCF_gdprApplies")
            val cmpSdkId = readIabInt(prefs, "IABTCF_CmpSdkID")
            val cmpSdkVersion = readIabInt(prefs, "IABTCF_CmpSdkVersion")
            val policyVersion = readIabInt(prefs, "IABTCF_PolicyVersion")
            val purposeConsents = readIabString(prefs, "IABTCF_PurposeConsents") ?: ""
            val purposeLegitimateInterests = readIabString(prefs, "IABTCF_PurposeLegitimateInterests") ?: ""

            // A usable TCF record needs a TC string, a known gdprApplies value and purpose consents
            if (tcstring.isNullOrBlank() || gdprApplies == -1 || purposeConsents.isEmpty()) return null

            // Only gdprApplies is checked against -1, so cmp_sdk_version, cmp_sdk_id and
            // policy_version can still be -1 here.
            return TCF(
                cmp_sdk_version = cmpSdkVersion,
                tcstring = tcstring,
                cmp_sdk_id = cmpSdkId,
                gdpr_applies = gdprApplies,
                policy_version = policyVersion,
                purpose_consents = purposeConsents,
                purpose_legitimate_interests = purposeLegitimateInterests,
            )
        }

        /**
         * Load TCF consent using provided SharedPreferences candidates first (if any),
         * then fall back to common IABTCF store names.
         */
        fun loadCMPConsent(
            context: Context,
            prefsCandidates: List<SharedPreferences>?,
        ): TCF? {
            // Caller stores are tried in list order and the first valid one wins; unlike the
            // fallback below, an exception from a caller store is not caught here and propagates.
            // A null or empty list goes straight to the default names.
            if (!prefsCandidates.isNullOrEmpty()) {
                for (prefs in prefsCandidates) {
                    val tcf = tryReadTcf(prefs)
                    if (tcf != null) {
                        ASLogger.debug("TCF loaded from custom SharedPreferences candidate")
                        return tcf
                    }
                }
            }
            return loadCMPConsent(context)
        }

        /**
         * Load TCF consent from common IABTCF store names.
         */
        fun loadCMPConsent(context: Context): TCF? {
            for (storeName in defaultStoreNames(context).distinct()) {
                // runCatching turns any exception from opening or reading a store into null, so
                // one bad store only moves the search to the next name.
                val tcf = runCatching {
                    tryReadTcf(context.getSharedPreferences(storeName, Context.MODE_PRIVATE))
                }.getOrNull()
                if (tcf != null) {
                    ASLogger.debug("TCF loaded from SharedPreferences: $storeName")
                    return tcf
                }
            }

            ASLogger.debug("TCF not found in any SharedPreferences candidate")
            return null
        }

        private fun readGppSectionIds(prefs: SharedPreferences): List<Int> {
            val ids = when (val v = prefs.all["IABGPP_GppSID"]) {
                is String -> {
                    // Pulls every signed integer out of a delimited string; for example "2_7"
                    // yields [2, 7] and "-1" yields [-1].
                    Regex("-?\\d+").findAll(v)
                        .mapNotNull { it.value.toIntOrNull() }
                        .toList()
                }
                is Int -> listOf(v)
                is Long -> listOf(v.toInt())
                else -> emptyList()
            }
            // Non-positive IDs are dropped, so a stored -1 leaves the list empty and tryReadGpp
            // reports no GPP.
            return ids.filter { it > 0 }
        }

        private fun tryReadGpp(prefs: SharedPreferences): GPP? {
            val gppString = readIabString(prefs, "IABGPP_HDR_GppString")
            if (gppString.isNullOrBlank()) return null
            val sectionIds = readGppSectionIds(prefs)
            // Both parts are required, so a GPP string without section IDs yields null.
            if (sectionIds.isEmpty()) return null
            return GPP(gpp_string = gppString, gpp_sid = sectionIds)
        }

        /**
         * Returns GPP consent when a CMP-produced GPP string and section IDs are stored in known SharedPreferences.
         */
        fun loadGppConsent(
            context: Context,
            prefsCandidates: List<SharedPreferences>? = null,
        ): GPP? {
            // Caller stores come first, then four fixed names, with IABGPP where the TCF list has
            // IABTCF; the stores are opened outside runCatching, and only the reads are guarded.
            val candidates = mutableListOf<SharedPreferences>()
            if (prefsCandidates != null) {
                candidates.addAll(prefsCandidates)
            }
            candidates.add(context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE))
            candidates.add(context.getSharedPreferences("IABGPP", Context.MODE_PRIVATE))
            candidates.add(context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE))
            candidates.add(context.getSharedPreferences("cmp_sdk_preferences", Context.MODE_PRIVATE))

            // distinct() drops entries that compare equal, and the first store holding both a GPP
            // string and section IDs wins.
            for (prefs in candidates.distinct()) {
                val gpp = runCatching { tryReadGpp(prefs) }.getOrNull()
                if (gpp != null) return gpp
            }

            return null
        }

        /**
         * Detects whether a CMP has written consent data into known SharedPreferences (best-effort).
         */
        fun detectCmp(
            context: Context,
            prefsCandidates: List<SharedPreferences>? = null,
        ): Boolean {
            // Covers caller stores plus every name from the TCF and GPP fallbacks, so a marker
            // from either family of keys is found.
            val candidates = mutableListOf<SharedPreferences>()
            if (prefsCandidates != null) {
                candidates.addAll(prefsCandidates)
            }
            candidates.addAll(
                defaultStoreNames(context).map { storeName ->
                    context.getSharedPreferences(storeName, Context.MODE_PRIVATE)
                },
            )
            candidates.add(context.getSharedPreferences("IABGPP", Context.MODE_PRIVATE))

            val stores = candidates.distinct()
            if (stores.isEmpty()) return false

            for (prefs in stores) {
                // A store that throws while being read counts as having no marker, and the search
                // goes on instead of ending.
                val found = runCatching { hasCmpMarker(prefs) }.getOrDefault(false)
                if (found) return true
            }
            return false
        }
    }
}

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
        // getOrNull gives null past the end of the string; for example purpose_consents "1011111"
        // with gdpr_applies 1 has '1' at index 0, so storage is allowed, and gdpr_applies 0 or -1
        // always allows. For Manual, gdpr_applies false always allows.
        val consent = purpose_consents.getOrNull(0)
        gdpr_applies == 1 && (consent == null || consent != '1')
    }
    is ConsentData.GPP -> false
}

/**
 * Position 3 is checked; purpose_consents "110" has no index 3, so with gdpr_applies 1
 * personalization is reported as disallowed.
 */
fun ConsentData.isPersonalizationDisallowed(): Boolean = when (this) {
    is ConsentData.Manual -> gdpr_applies && ad_personalization_enabled != true
    is ConsentData.TCF -> {
        val consent = purpose_consents.getOrNull(3)
        gdpr_applies == 1 && (consent == null || consent != '1')
    }
    is ConsentData.GPP -> false
}

/**
 * Either signal at position 6 is enough: consent '1' or legitimate interest '1' clears the
 * restriction, so consents "1111110" with interests "0000001" give false. A missing character
 * counts as neither.
 */
fun ConsentData.isDataUsageDisallowed(): Boolean = when (this) {
    is ConsentData.Manual -> gdpr_applies && ad_user_data_enabled != true
    is ConsentData.TCF -> {
        val consent = purpose_consents.getOrNull(6)
        val legitimateInterest = purpose_legitimate_interests.getOrNull(6)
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
