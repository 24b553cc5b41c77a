package com.valneria.sdk.core.deeplink

import com.valneria.sdk.utils.ASLogger

/**
 * Thread-safety: all mutable fields are written on the main thread.
 */

internal class DeepLinkDispatcher(
    private val postToMain: (() -> Unit) -> Unit,
    /** Schedules [block] on the main thread after [delayMs]. */
    private val postToMainDelayed: (delayMs: Long, block: () -> Unit) -> Unit = { _, block ->
        postToMain(block)
    },
    /** Remaining wait (ms) for the not-found grace; 0 → deliver now. */
    private val notFoundGraceRemainingMs: () -> Long = { 0L },
    private val onDelivered: (DeepLinkResult) -> Unit = {},
    private val onDiscarded: (DeepLinkResult) -> Unit = {},
    /** Whether the user entered through install. Read on the caller's thread and stamped
     *  into the result before it is posted to the main thread. Defaults to true, and a
     *  failing check is also treated as true. */
    private val isFirstSession: () -> Boolean = { true },
) {
    internal enum class Source {
        DIRECT,

        DEFERRED
    }

    private var listener: DeepLinkListener? = null

    private var cachedResult: DeepLinkResult? = null

    private var directWon = false

    private var foundDelivered = false

    /**
     * Stamps the first-session flag onto the result on the caller's thread, then admits it
     * on the main thread.
     */
    fun resolve(result: DeepLinkResult, source: Source = Source.DIRECT) {
        val firstSession = try {
            isFirstSession()
        } catch (_: Throwable) {
            true
        }
        val stamped = result.copy(isFirstSession = firstSession)
        postToMain { admit(stamped, source) }
    }

    fun setListener(l: DeepLinkListener) {
        postToMain {
            listener = l
            val cached = cachedResult
            if (cached != null) {
                // Cleared before delivery, so a second setListener call does not receive this
                // result again.
                cachedResult = null
                deliverTo(l, cached)
            }
        }
    }

    // A DEFERRED result loses to any admitted DIRECT one, and a non-FOUND result loses once a
    // FOUND has been delivered.
    private fun admit(result: DeepLinkResult, source: Source) {
        if (source == Source.DEFERRED && directWon) {
            discard(result)
            return
        }
        val isFound = result.status == DeepLinkStatus.FOUND
        if (!isFound && foundDelivered) {
            discard(result)
            return
        }
        if (source == Source.DIRECT) directWon = true
        if (isFound) foundDelivered = true
        // A deferred NOT_FOUND or ERROR waits out the remaining grace, so a DIRECT or FOUND result
        // arriving meanwhile can replace it.
        if (source == Source.DEFERRED && !isFound) {
            val remainingMs = notFoundGraceRemainingMs()
            if (remainingMs > 0L) {
                postToMainDelayed(remainingMs) {
                    // Re-checked when the wait ends, because the flags may have changed since this
                    // result was admitted.
                    if (directWon || foundDelivered) discard(result) else deliver(result)
                }
                return
            }
        }
        deliver(result)
    }

    private fun deliver(result: DeepLinkResult) {
        val current = listener
        if (current != null) deliverTo(current, result) else {
            // No listener yet: keep only the latest result, discarding any earlier one.
            cachedResult?.let { discard(it) }
            cachedResult = result
        }
    }

    private fun deliverTo(l: DeepLinkListener, result: DeepLinkResult) {
        try {
            l.onDeepLinking(result)
        } catch (e: Throwable) {
            ASLogger.error("Deep link listener threw: ${e.message}")
            // Listener failures are logged and swallowed, except VM errors such as
            // OutOfMemoryError; onDelivered runs either way.
            if (e is VirtualMachineError) throw e
        } finally {
            runCatching { onDelivered(result) }
        }
    }

    private fun discard(result: DeepLinkResult) {
        runCatching { onDiscarded(result) }
    }
}
