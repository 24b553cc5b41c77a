package com.valneria.sdk.core.attribution

import com.valneria.sdk.utils.Util

/**
 * Maps campaign params to SDK field names.
 */
class CampaignParamsMapper {

  companion object {
    val ORIGINALS = setOf(
      "c",
      "as_c_id",
      "as_sub1",
      "as_sub2",
      "as_sub3",
      "as_sub4",
      "as_sub5",
      "as_siteid",
      "as_adset",
      "as_adset_id",
      "as_reengagement",
      "as_reengagement_window",
      "as_inactivity_window",
      "as_click_lookback",
      "as_viewthrough_lookback"
    )
  }

  /**
   * Maps raw campaign params to SDK field names. Keys from SAVED_KEYS are mapped first and
   * take precedence; the remaining raw keys are added afterwards.
   */
  fun mapCampaignParams(raw: Map<String, String>): Map<String, Any> {
    val out = mutableMapOf<String, Any>()
    val addedPublicKeys = mutableSetOf<String>()

    AppOpenParamsBuilder.SAVED_KEYS.forEach { k ->
      val finalKey = Util.toSdkFieldName(k)
      val v = raw[k]
      // Values from SAVED_KEYS are fixed once set; no later raw key can overwrite them.
      if (finalKey in addedPublicKeys) return@forEach
      if (v != null && finalKey.isNotBlank() && v.isNotBlank()) {
        out[finalKey] = v
        addedPublicKeys.add(finalKey)
      }
    }

    // add other keys
    raw.forEach { (key, value) ->
      val finalKey = Util.toSdkFieldName(key)
      // addedPublicKeys is not updated here, so among the remaining keys a later entry overwrites
      // an earlier one with the same field name.
      if (finalKey in addedPublicKeys) return@forEach
      if (finalKey.isNotBlank() && value.isNotBlank()) out[finalKey] = value
    }

    return out
  }

  fun removeOriginalCampaignKeys(target: MutableMap<String, Any?>) {
    // Removes only these exact raw names; absent keys are ignored.
    ORIGINALS.forEach { target.remove(it) }
  }
}
