package com.valneria.sdk.core.attribution

import android.os.Bundle
import com.valneria.sdk.utils.ASLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a Meta (Facebook) deep link's `al_applink_data` into the SDK's attribution-params [Map]
 * shape, stamped with `pid: facebook_int`. Keys are read from `extras`, `referer_data` and the top
 * level.
 *
 * Malformed data degrades to `null` (skip attribution) rather than throwing.
 */
internal object MetaDeepLinkParser {
    private const val PID_META = "facebook_int"

    /**
     * Extracts attribution params from an already-decoded `al_applink_data` object. Reads `extras`,
     * `referer_data` and top-level keys (first non-blank wins). Shared by the String path ([parse])
     * and the Bundle path ([parseBundle]).
     *
     * @param campaignIdsParam fallback for the `campaign_ids` key when the data carries none.
     * @return null when no attribution-bearing key is present; otherwise the params map carrying
     *   `pid: facebook_int` and `is_retargeting: true`.
     */
    private fun parseJson(
        json: JSONObject?,
        campaignIdsParam: String?,
    ): Map<String, String>? {
        if (json == null) return null
        val params = LinkedHashMap<String, String>()
        var hasAttribution = false
        // Lookup order is extras, then referer_data, then the top level, because pick returns the
        // first non-blank hit. An absent or non-object extras or referer_data is dropped.
        val sources = listOfNotNull(json.optJSONObject("extras"), json.optJSONObject("referer_data"), json)

        pick(sources, "campaign_id")?.let {
            params["campaign_id"] = it
            hasAttribution = true
        }
        // Meta's ad-group id is forwarded as the ad-set id.
        pick(sources, "adgroup_id")?.let {
            params["adset_id"] = it
            hasAttribution = true
        }
        pick(sources, "ad_id")?.let {
            params["ad_id"] = it
            hasAttribution = true
        }
        pick(sources, "campaign_ids")?.let {
            params["campaign_ids"] = it
            hasAttribution = true
        }

        // These keys mark the link as Meta-attributed but are not forwarded.
        if (pick(sources, "campaign_group_id") != null || pick(sources, "account_id") != null) {
            hasAttribution = true
        }

        // This parameter only fills campaign_ids when the data has none. A non-blank value by
        // itself still makes the result non-null.
        if (!campaignIdsParam.isNullOrBlank()) {
            if (params["campaign_ids"] == null) params["campaign_ids"] = campaignIdsParam
            hasAttribution = true
        }

        // With no attribution key, the result is null rather than a map holding only pid.
        if (!hasAttribution) return null

        // These keys are never read from the sources, so every non-null result carries them.
        // LinkedHashMap keeps them last.
        params["pid"] = PID_META
        params["is_retargeting"] = "true"
        return params
    }

    /**
     * Converts an `al_applink_data` [Bundle] to a [JSONObject] for [parseJson], sharing the exact
     * key-reading logic of the String path. Recurses nested [Bundle]s, arrays and collections; null
     * becomes [JSONObject.NULL]. Throws past [MAX_BUNDLE_DEPTH].
     */
    private fun bundleToJson(
        bundle: Bundle,
        depth: Int,
    ): JSONObject =
        if (depth > MAX_BUNDLE_DEPTH) {
            // parseBundle catches this and returns null. The top-level Bundle is depth 0, so a
            // Bundle at depth 11 throws.
            throw IllegalStateException("al_applink_data Bundle nested too deeply")
        } else {
            val obj = JSONObject()
            for (key in bundle.keySet()) obj.put(key, toJsonValue(bundle.get(key), depth))
            obj
        }

    private fun toJsonValue(
        value: Any?,
        depth: Int,
    ): Any {
        return when (value) {
            null -> {
                JSONObject.NULL
            }

            is Bundle -> {
                bundleToJson(value, depth + 1)
            }

            is Array<*> -> {
                // Arrays and collections add a level too. A Bundle inside an array at depth 0
                // is converted at depth 2.
                JSONArray(value.map { toJsonValue(it, depth + 1) })
            }

            is Collection<*> -> {
                JSONArray(value.map { toJsonValue(it, depth + 1) })
            }

            // String or any org.json-legal scalar → itself; anything else → its String form.
            is String, is Boolean, is Number -> {
                value
            }

            else -> {
                // Other values, such as Parcelables or Chars, are stored as their toString
                // text.
                value.toString()
            }
        }
    }

    private fun pick(
        sources: List<JSONObject>,
        key: String,
    ): String? {
        for (source in sources) {
            // A missing key (null) and an explicit JSON null are both skipped, so the next source
            // is tried.
            val raw = source.opt(key) ?: continue
            if (raw == JSONObject.NULL) continue
            // Non-string values become text, e.g. 123 becomes "123", and a nested object becomes
            // its JSON text.
            val value = raw.toString()
            if (value.isNotBlank()) return value
        }
        return null
    }

    private const val MAX_BUNDLE_DEPTH = 10

    fun parse(
        alApplinkData: String?,
        campaignIdsParam: String?,
    ): Map<String, String>? {
        val json =
            if (alApplinkData.isNullOrBlank()) {
                null
            } else {
                try {
                    JSONObject(alApplinkData)
                } catch (_: Exception) {
                    // Malformed payload — skip attribution.
                    ASLogger.debug("Meta deep link: malformed al_applink_data — skipping attribution")
                    return null
                }
            }
        return parseJson(json, campaignIdsParam)
    }

    /**
     * [Bundle] variant of [parse]. Converts to [JSONObject] then shares [parseJson] so extraction is
     * identical to the String path. Malformed/absent → `null` (skip attribution).
     */
    fun parseBundle(
        alApplinkBundle: Bundle?,
        campaignIdsParam: String?,
    ): Map<String, String>? {
        val json =
            if (alApplinkBundle == null) {
                null
            } else {
                try {
                    // Catching Throwable also turns the depth-limit exception into a null result.
                    bundleToJson(alApplinkBundle, 0)
                } catch (_: Throwable) {
                    // Malformed/unsupported payload — skip attribution.
                    ASLogger.debug("Meta deep link: failed to convert al_applink_data Bundle — skipping attribution")
                    return null
                }
            }
        return parseJson(json, campaignIdsParam)
    }
}
