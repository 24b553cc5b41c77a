/*
 * Models each send as a success, a retryable failure with an optional code and error, or a
 * permanent failure with a required code.
 */
package com.valneria.sdk.core.network

/**
 * Per-event send result.
 */
sealed class SendOutcome {
    /**
     * Null when the response body yielded no parsed envelope.
     */
    abstract val envelope: EventResponseEnvelope?

    data class Success(override val envelope: EventResponseEnvelope?) : SendOutcome()

    data class TransientFailure(
        val code: Int?,
        override val envelope: EventResponseEnvelope?,
        val error: Throwable? = null,
    ) : SendOutcome()

    data class PermanentFailure(
        val code: Int,
        override val envelope: EventResponseEnvelope?,
    ) : SendOutcome()
}
