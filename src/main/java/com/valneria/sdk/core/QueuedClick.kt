/*
 * Gson-mapped record of a queued click; retry_count is nullable and defaults to null.
 */
package com.valneria.sdk.core

import com.google.gson.annotations.SerializedName

data class QueuedClick(
    @SerializedName("click_uuid") val click_uuid: String,
    @SerializedName("app_id") val app_id: String,
    @SerializedName("payload") val payload: Map<String, Any>,
    @SerializedName("retry_count") val retry_count: Int? = null
)
