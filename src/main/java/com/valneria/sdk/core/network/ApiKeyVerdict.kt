package com.valneria.sdk.core.network

/**
 * Tri-state verdict for dev-key validation.
 *
 * Only [VALID] confirms the key and only [INVALID] rejects it; [UNKNOWN]
 * means the attempt gave no usable answer either way.
 */
enum class ApiKeyVerdict {
    VALID,
    INVALID,
    /**
     * Every status besides 2xx and 401, such as 403, 404 or 500, maps here.
     */
    UNKNOWN;

    companion object {
        /**
         * Maps the outcome of ONE validate-api-key attempt to a verdict.
         * Any code outside the two unambiguous answers (2xx with a parsed
         * flag, 401) is [UNKNOWN].
         *
         * @param code the attempt's HTTP status.
         * @param isValid the parsed response body's isValid flag, or null when
         *   the body was missing/unparseable.
         */
        fun fromHttp(code: Int, isValid: Boolean?): ApiKeyVerdict = when {
            // A 2xx WITHOUT a parseable body carries no signal either way.
            code in 200..299 -> when (isValid) {
                // The flag decides only under 2xx; a 401 is INVALID whatever the body says.
                true -> VALID
                false -> INVALID
                null -> UNKNOWN
            }
            // Only a deliberate 401 answer revokes; every other status is
            // treated as an outage.
            code == 401 -> INVALID
            else -> UNKNOWN
        }
    }
}
