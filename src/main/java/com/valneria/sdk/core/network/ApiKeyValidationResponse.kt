/*
 * Holds the parsed validate-api-key reply, whose isValid flag feeds the verdict mapping.
 */
package com.valneria.sdk.core.network

import com.google.gson.annotations.SerializedName

data class ApiKeyValidationResponse(
    @SerializedName("isValid")
    val isValid: Boolean,
    @SerializedName("appId")
    val appId: String? = null,
    @SerializedName("createdAt")
    val createdAt: Long? = null
)
