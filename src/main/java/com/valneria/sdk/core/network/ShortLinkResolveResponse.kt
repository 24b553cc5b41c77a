package com.valneria.sdk.core.network

import com.google.gson.annotations.SerializedName

/**
 * Short link resolution result: template id plus its parameter map.
 */
data class ShortLinkResolveResponse(
    @SerializedName("template_id") val templateId: Int,
    @SerializedName("parameters") private val parameters: Map<String, String>?
) {
    /**
     * A missing or null parameters object becomes an empty map, so callers never receive null.
     */
    fun getSafeParameters(): Map<String, String> = parameters ?: emptyMap()
}
