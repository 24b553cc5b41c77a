/*
 * Builds attribution parameter maps. buildFromInstall keeps the INSTALL_KEYS whose values are
 * non-blank strings. buildFromSaved renames SAVED_KEYS through Util.toSdkFieldName and keeps the
 * first non-blank value for each resulting name. Both then add click_id and click_time.
 */
package com.valneria.sdk.core.attribution

import com.valneria.sdk.utils.Util

/**
 * Builds application-specific parameters for attribution.
 */
class AppOpenParamsBuilder {

  companion object {
    /**
     * Order matters: in buildFromSaved and CampaignParamsMapper.mapCampaignParams, when several
     * keys map to the same SDK field name, the value of the earliest listed key is kept.
     */
    val SAVED_KEYS = listOf(
      "campaign_id", "adset_id",
      "pid", "c", "as_c_id",
      "is_retargeting",
      "as_reengagement_window", "reengagement_window", "as_reengagement",
      "as_inactivity_window", "inactivity_window",
      "as_click_lookback", "click_lookback",
      "as_viewthrough_lookback", "viewthrough_lookback",
      "as_sub1", "as_sub2", "as_sub3", "as_sub4", "as_sub5", "as_siteid",
      "sub1", "sub2", "sub3", "sub4", "sub5", "site_id",
      "as_adset", "as_adset_id",
      "adset", "adset_id",
      "campaign", "campaign_id",
      "ad_id",
      "campaign_ids"
    )

    /** Keys to include in initial install params */
    val INSTALL_KEYS = listOf(
      "pid", "campaign", "campaign_id", "sub1", "sub2", "sub3", "sub4", "sub5",
      "site_id", "adset", "adset_id", "ad_id", "campaign_ids",
      "click_lookback", "viewthrough_lookback", "reengagement_window", "inactivity_window",
      "is_retargeting",
      "as_status", "http_referrer"
    )

    val INSTALL_ONLY_KEYS = setOf("as_status", "http_referrer")
  }

  /**
   * Builds install parameters from server-enriched response.
   */
  fun buildFromInstall(enriched: Map<String, Any?>): Map<String, Any> {
    val result = mutableMapOf<String, Any>()

    // Copy relevant keys
    INSTALL_KEYS.forEach { key ->
      enriched[key]?.let { value ->
        if (value is String && value.isNotBlank()) {
          // Non-string values are dropped, so is_retargeting sent as Boolean true is skipped while
          // the string "true" is copied.
          result[key] = value
        }
      }
    }
    // Unlike the INSTALL_KEYS values, click_id is kept even when blank.
    enriched["click_id"]?.let { value ->
      if (value is String) {
        result["click_id"] = value
      }
    }

    // Add timestamp
    enriched["click_time"]?.let { result["click_time"] = it }

    return result
  }

  /**
   * Builds re-open parameters from saved campaign data
   */
  fun buildFromSaved(
    saved: Map<String, String>?,
    clickId: String?,
    clickTime: Long?
  ): Map<String, Any> {
    val result = mutableMapOf<String, Any>()

    // normalize original keys to sdk fields if needed
    saved?.let { map ->
      SAVED_KEYS.forEach { key ->
        val finalKey = Util.toSdkFieldName(key)
        val value = map[key]
        // A field already filled by an earlier key is never overwritten.
        if (result.containsKey(finalKey)) return@forEach
        // A missing or blank value leaves the field free, so a later key mapping to the same name
        // can still fill it.
        if (!value.isNullOrBlank()) result[finalKey] = value
      }
    }

    // These are set after the loop, so they replace any value the loop stored under the same name.
    clickId?.let { result["click_id"] = it }
    clickTime?.let { result["click_time"] = it }

    return result
  }
}
