package com.valneria.sdk.core.deeplink

/**
 * The deferred-lookup strategy as two pure questions: whether an answer is conclusive,
 * and whether it closes the deferred question.
 *
 * Thread-safety: stateless, safe on any thread.
 */

internal object DeferredAnswer {

    /** A non-blank token settles it; otherwise only an install that was sent does. */
    fun isConclusive(token: String?, installSent: Boolean): Boolean =
        !token.isNullOrBlank() || installSent

    /**
     * Whether this answer closes the deferred question.
     *
     * A FOUND closes it outright; any other status closes it only when the lookup is
     * qualified and the answer is conclusive.
     */
    fun closesTheQuestion(lookup: DeferredLookup, conclusive: Boolean): Boolean =
        lookup.result.status == DeepLinkStatus.FOUND || (lookup.qualified && conclusive)
}
