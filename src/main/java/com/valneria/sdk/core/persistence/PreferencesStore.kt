/*
 * Persists the SDK's install, deferred deep link, opt-out, foreground time and consent state in
 * one private SharedPreferences file, which is opened lazily on first access. Every accessor
 * swallows exceptions: reads fall back to false, 0 or null, and failed writes are dropped.
 * Deferred link progress is tracked by flags: an answer sets deferredAnswered, delivery sets
 * deferredDelivered, and deferredResolvedOnce satisfies both checks. Some writes use commit, which
 * returns success synchronously, while others use the androidx edit helper, which applies
 * asynchronously by default.
 */
package com.valneria.sdk.core.persistence

import android.content.Context
import androidx.core.content.edit
import com.valneria.sdk.core.consent.ConsentData
import com.valneria.sdk.core.consent.ThirdPartySharing
import com.valneria.sdk.core.deeplink.StoredDeepLink
import com.valneria.sdk.utils.ASLogger

internal class PreferencesStore(private val context: Context) {
    private val prefs by lazy { context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE) }

    fun getLastAppOpenTimestamp(): Long = try { prefs.getLong("last_app_open_ts", 0L) } catch (_: Exception) { 0L }
    fun setLastAppOpenTimestamp(ts: Long) { try { prefs.edit { putLong("last_app_open_ts", ts) } } catch (_: Exception) {} }

    /**
     * Either flag counts, so markDeferredDelivered alone also makes this return true.
     */
    fun isDeferredAnswered(): Boolean = try {
        prefs.getBoolean("deferredAnswered", false) || prefs.getBoolean("deferredResolvedOnce", false)
    } catch (_: Exception) { false }
    fun isDeferredDelivered(): Boolean = try {
        prefs.getBoolean("deferredDelivered", false) || prefs.getBoolean("deferredResolvedOnce", false)
    } catch (_: Exception) { false }

    fun markDeferredDelivered() {
        try {
            prefs.edit {
                putBoolean("deferredDelivered", true)
                // Setting deferredResolvedOnce also makes isDeferredAnswered true, even if no
                // answer was ever persisted.
                putBoolean("deferredResolvedOnce", true)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A blank stored value reads back as null, which matches setDeferredToken refusing to store
     * blank tokens.
     */
    fun getDeferredToken(): String? = try { prefs.getString("deferredToken", null)?.takeIf { it.isNotBlank() } } catch (_: Exception) { null }
    fun setDeferredToken(token: String) {
        if (token.isBlank()) return
        try { prefs.edit().putString("deferredToken", token).commit() } catch (_: Exception) {}
    }

    fun getStoredDeepLink(): StoredDeepLink? = try {
        // If fromJson throws, the catch turns that into null.
        StoredDeepLink.fromJson(prefs.getString("deferredPayload", null))
    } catch (_: Exception) { null }

    /**
     * Payload and answered flag go in one commit, so the result is true only when both were
     * written and false on failure or exception.
     */
    fun persistDeferredAnswer(payload: StoredDeepLink): Boolean {
        return try {
            prefs.edit()
                .putString("deferredPayload", payload.toJson())
                .putBoolean("deferredAnswered", true)
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Records an answer without touching deferredPayload, so any previously stored payload is left
     * as it was.
     */
    fun markDeferredAnsweredEmpty(): Boolean {
        return try {
            prefs.edit().putBoolean("deferredAnswered", true).commit()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only the payload is removed, and the answered and delivered flags stay set.
     */
    fun clearStoredDeepLink() {
        try { prefs.edit { remove("deferredPayload") } } catch (_: Exception) {}
    }

    fun getDeferredAttempts(): Int = try { prefs.getInt("deferredAttempts", 0) } catch (_: Exception) { 0 }
    fun getDeferredFirstAttemptAt(): Long = try { prefs.getLong("deferredFirstAttemptTs", 0L) } catch (_: Exception) { 0L }

    /**
     * Returns the new count. For example, a stored 2 is written and returned as 3. If the read
     * throws, the result is 1. If the write fails, the incremented value is still returned but not
     * persisted.
     */
    fun recordReferrerReadFailure(): Int {
        val next = try { prefs.getInt("referrerReadFailures", 0) + 1 } catch (_: Exception) { 1 }
        try { prefs.edit().putInt("referrerReadFailures", next).commit() } catch (_: Exception) {}
        return next
    }

    fun recordDeferredAttempt(nowMs: Long) {
        try {
            // The increment reads through getDeferredAttempts, so a failed read counts up from 0.
            val editor = prefs.edit().putInt("deferredAttempts", getDeferredAttempts() + 1)
            // The first-attempt time is set only while it is still 0. For example, attempts at
            // 1000 and 5000 leave it at 1000 with a count of 2.
            if (getDeferredFirstAttemptAt() == 0L) editor.putLong("deferredFirstAttemptTs", nowMs)
            editor.commit()
        } catch (_: Exception) {}
    }

    /**
     * Overwrites the first-attempt time unconditionally and leaves the attempt count unchanged.
     */
    fun resetDeferredFirstAttemptAt(nowMs: Long) {
        try { prefs.edit { putLong("deferredFirstAttemptTs", nowMs) } } catch (_: Exception) {}
    }

    fun hasSentInstall(): Boolean = try { prefs.getBoolean("hasSentInstallEvent", false) } catch (_: Exception) { false }
    fun hasStartedBefore(): Boolean = try { prefs.getBoolean("hasStartedBefore", false) } catch (_: Exception) { false }
    fun markStarted() { try { prefs.edit { putBoolean("hasStartedBefore", true) } } catch (_: Exception) {} }

    fun markInstallSent() {
        try {
            // If commit reports the write failed, this is logged in production instead of being
            // thrown.
            if (!prefs.edit().putBoolean("hasSentInstallEvent", true).commit()) {
                ASLogger.warnInProduction("Install-sent flag not stored — install may repeat next launch")
            }
        } catch (_: Exception) {}
    }

    fun isInstallAcked(): Boolean = try { prefs.getBoolean("installAcked", false) } catch (_: Exception) { false }
    fun markInstallAcked() { try { prefs.edit { putBoolean("installAcked", true) } } catch (_: Exception) {} }

    fun isOptedOut(): Boolean = try { prefs.getBoolean("optedOut", false) } catch (_: Exception) { false }
    fun markOptedOut() { try { prefs.edit { putBoolean("optedOut", true) } } catch (_: Exception) {} }

    fun getFgTimeTotalMs(): Long = try { prefs.getLong("fgTimeTotalMs", 0L) } catch (_: Exception) { 0L }
    fun setFgTimeTotalMs(totalMs: Long) { try { prefs.edit { putLong("fgTimeTotalMs", totalMs) } } catch (_: Exception) {} }

    // Nullable booleans are stored as ints: 1 = true, 0 = false, -1 = unset.
    private fun toTriStateInt(value: Boolean?): Int = when (value) { true -> 1; false -> 0; null -> -1 }
    /**
     * Any value other than 1 or 0, including the -1 default for a missing key, maps to null.
     */
    private fun fromTriStateInt(value: Int): Boolean? = when (value) { 1 -> true; 0 -> false; else -> null }

    fun saveManualConsent(manual: ConsentData.Manual) {
        try {
            prefs.edit {
                // This marker lets loadManualConsent tell an unset record apart from one whose
                // values are all false.
                putBoolean("manualConsentSet", true)
                putBoolean("manualConsentGdprApplies", manual.gdpr_applies)
                putInt("manualConsentAdUserData", toTriStateInt(manual.ad_user_data_enabled))
                putInt("manualConsentAdPersonalization", toTriStateInt(manual.ad_personalization_enabled))
                putInt("manualConsentAdStorage", toTriStateInt(manual.ad_storage_enabled))
            }
        } catch (_: Exception) {}
    }

    fun loadManualConsent(): ConsentData.Manual? {
        return try {
            // Without the marker this returns null, even if the individual consent keys are still
            // present.
            if (!prefs.getBoolean("manualConsentSet", false)) return null
            ConsentData.Manual(
                gdpr_applies = prefs.getBoolean("manualConsentGdprApplies", false),
                ad_user_data_enabled = fromTriStateInt(prefs.getInt("manualConsentAdUserData", -1)),
                ad_personalization_enabled = fromTriStateInt(prefs.getInt("manualConsentAdPersonalization", -1)),
                ad_storage_enabled = fromTriStateInt(prefs.getInt("manualConsentAdStorage", -1))
            )
        } catch (_: Exception) { null }
    }

    fun saveThirdPartySharing(sharing: ThirdPartySharing?) {
        try {
            prefs.edit {
                // Removing the key makes loadThirdPartySharing read the -1 default and return
                // null.
                if (sharing == null) {
                    remove("thirdPartySharingOptOut")
                } else {
                    // An opt_out of null is stored as -1, so it also loads back as null instead of
                    // as a ThirdPartySharing.
                    putInt("thirdPartySharingOptOut", toTriStateInt(sharing.opt_out))
                }
            }
        } catch (_: Exception) {}
    }

    fun loadThirdPartySharing(): ThirdPartySharing? {
        return try {
            // For example, a stored 0 yields ThirdPartySharing(opt_out = false), and a stored -1
            // or a missing key yields null.
            fromTriStateInt(prefs.getInt("thirdPartySharingOptOut", -1))?.let { ThirdPartySharing(opt_out = it) }
        } catch (_: Exception) {
            null
        }
    }
}
