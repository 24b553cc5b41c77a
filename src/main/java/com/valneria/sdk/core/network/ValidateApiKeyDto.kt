/*
 * Pairs an API key with an app id as one immutable value.
 */
package com.valneria.sdk.core.network

data class ValidateApiKeyDto(
    val apiKey: String,
    val appId: String
)
