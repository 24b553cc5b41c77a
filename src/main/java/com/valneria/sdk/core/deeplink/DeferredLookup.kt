package com.valneria.sdk.core.deeplink

/**
 * The outcome of one deferred-link lookup, with the resolver's decisions attached.
 */
data class DeferredLookup(
    val result: DeepLinkResult,
    /** Whether the lookup ran with a real advertising id or device token. */
    val qualified: Boolean,
    /** Seconds until this match lapses, when the server sent a positive expiry. */
    val expiresInSec: Long? = null,
    /** Whether the server refused this identity with a non-retryable client error. */
    val refused: Boolean = false
)
