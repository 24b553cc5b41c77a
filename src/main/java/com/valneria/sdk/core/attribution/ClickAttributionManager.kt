package com.valneria.sdk.core.attribution

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject
import java.util.UUID

/**
 * Stores click attribution state in the private "valneria_prefs" SharedPreferences file. Every
 * method opens the file by name, so no state is cached between calls.
 */
class ClickAttributionManager(
    private val context: Context
) {
    companion object {
        private const val PREF_NAME = "valneria_prefs"
        private const val KEY_CLICK_ID = "click_id"
        private const val KEY_CLICK_TIME = "click_time"
        private const val KEY_DEEPLINK_PARAMS = "deep_link_params"
        private const val KEY_RAW_LINK_URL = "raw_link_url"
        private const val KEY_CLICK_GATED = "click_from_gated_host"
    }

    /** Resolve the click ID for this launch: keep `existingId` when present and non-blank,
     *  otherwise mint a fresh UUID. Pure — does NOT write. */
    fun resolveClickId(existingId: String? = null): String = existingId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

    /** Persist a click ID, its receipt time, and whether it came from a gated host. */
    fun saveClickInfo(clickId: String, clickTime: Long, fromGatedHost: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // All three keys are written in one editor and committed together. A reader therefore
        // never sees a click ID paired with another save's time or gated flag.
        prefs.edit {
            putString(KEY_CLICK_ID, clickId)
                .putLong(KEY_CLICK_TIME, clickTime)
                .putBoolean(KEY_CLICK_GATED, fromGatedHost)
        }
    }

    /** A click ID from a gated host must not be replaced by an ungated one. A new click ID may
     *  overwrite the stored one only when nothing is stored yet, or the stored click was ungated. */
    fun mayOverwriteStoredClick(): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // nothing stored, or the stored click was ungated ⇒ allowed to overwrite
        return prefs.getString(KEY_CLICK_ID, null) == null || !prefs.getBoolean(KEY_CLICK_GATED, false)
    }

    /**
     * Returns null when no click was saved or after clearClickInfo.
     */
    fun getClickId(): String? {
        val prefs = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        return prefs.getString(KEY_CLICK_ID, null)
    }

    /** Click-receipt time, if known. */
    fun getClickTime(): Long? {
        val prefs = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // -1 marks "never saved", so a click time actually saved as -1 also reads back as null.
        val time = prefs.getLong(KEY_CLICK_TIME, -1L)
        return if (time == -1L) null else time
    }

    /**
     * Clears all stored click information from SharedPreferences.
     */
    fun clearClickInfo() {
        val prefs = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // Removing the gated flag together with the ID makes mayOverwriteStoredClick return true
        // again after a clear.
        prefs.edit {
            remove(KEY_CLICK_ID)
                .remove(KEY_CLICK_TIME)
                .remove(KEY_CLICK_GATED)
        }
    }

    // Method to save deep link parameters as JSON string
    fun saveDeepLinkParams(params: Map<String, String>) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // An empty map is stored as "{}" and reads back as an empty map, not null.
        val jsonString = JSONObject(params).toString()
        prefs.edit { putString(KEY_DEEPLINK_PARAMS, jsonString) }
    }

    // Method to retrieve saved deep link parameters
    fun getSavedDeepLinkParams(): Map<String, String>? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        val jsonString = prefs.getString(KEY_DEEPLINK_PARAMS, null) ?: return null

        val jsonObject = JSONObject(jsonString)
        // getString turns non-string JSON values into their text form.
        return jsonObject.keys().asSequence().associateWith { jsonObject.getString(it) }
    }

    // Method to clear saved deep link parameters
    fun clearDeepLinkParams() {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        prefs.edit { remove(KEY_DEEPLINK_PARAMS) }
    }

    // Method to save raw link URL
    fun saveRawLinkURL(rawURL: String) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)

        prefs.edit {
            putString(KEY_RAW_LINK_URL, rawURL)
        }
    }

    // Method to retrieve raw link URL
    fun getRawLinkURL(): String? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        return prefs.getString(KEY_RAW_LINK_URL, null)
    }

    // Method to clear raw link URL
    fun clearRawLinkURL() {
        val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        prefs.edit { remove(KEY_RAW_LINK_URL) }
    }
}
