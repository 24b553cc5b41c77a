/*
 * Holds the deferred deep link reply: a link value, five sub-parameters, and optional expiry and
 * click time, mapped from snake_case JSON keys.
 */
package com.valneria.sdk.core.network

import com.google.gson.annotations.SerializedName

/**
 * Every field may be null, but only the last two default to null.
 */
data class DeepLinkResponse(
    @SerializedName("deep_link_value")
    val deeplinkValue: String?,

    @SerializedName("deep_link_sub1")
    val deeplinkSub1: String?,

    @SerializedName("deep_link_sub2")
    val deeplinkSub2: String?,

    @SerializedName("deep_link_sub3")
    val deeplinkSub3: String?,

    @SerializedName("deep_link_sub4")
    val deeplinkSub4: String?,

    @SerializedName("deep_link_sub5")
    val deeplinkSub5: String?,

    @SerializedName("expires_in")
    val expiresIn: Long? = null,

    @SerializedName("click_ts")
    val clickTs: Long? = null
)
