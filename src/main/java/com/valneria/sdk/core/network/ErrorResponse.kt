/*
 * Pairs a required error string with a required details string.
 */
package com.valneria.sdk.core.network

data class ErrorResponse(
   val error: String,
   val details: String
)
