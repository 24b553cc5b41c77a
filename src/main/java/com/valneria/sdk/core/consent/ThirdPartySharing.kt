package com.valneria.sdk.core.consent

import com.google.gson.annotations.SerializedName

/**
 * Third-party sharing opt-out, serialized as `opt_out`.
 */
data class ThirdPartySharing(
    @SerializedName("opt_out")
    val opt_out: Boolean,
)
