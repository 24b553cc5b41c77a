package com.valneria.sdk.core.delivery

import com.valneria.sdk.utils.ASLogger
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** [DeliveryLoop] is the shared delivery-loop core. */
internal class DeliveryLoop(
    private val scope: CoroutineScope,
    private val tag: String,
    private val canSend: () -> Boolean,
    private val isOnline: () -> Boolean,
    private val sendHead: suspend () -> HeadOutcome,
    private val random: Random = Random(),
) {

    /** Single send task in flight. */
    private val sending = AtomicBoolean(false)
    /** Set when a trigger arrives mid-drain. A fresh pass is started after the drain exits. */
    private val retrigger = AtomicBoolean(false)

    private val backoffLock = Any()
    private var backoffJob: Job? = null

    // Per-head retry clock.
    private var headKey: String? = null
    /**
     * Only drain touches these, and the sending flag lets just one drain run at a time.
     */
    private var headAttempts = 0

    sealed class HeadOutcome {
        /** Head confirmed delivered, advance to the next head. */
        object HeadDone : HeadOutcome()

        /**
         * Head not delivered, wait then retry.
         * @param headKey stable identity of the failing head, used by drain to count backoff per head.
         * @param profile timing profile fed to [BackoffPolicy] when [retryInMs] is absent.
         * @param retryInMs server-directed wait in millis, non-null overrides [BackoffPolicy].
         */
        data class RetryLater(
            val headKey: String?,
            val profile: BackoffProfile,
            val retryInMs: Long?,
        ) : HeadOutcome()

        /** Stop draining, the next trigger re-checks. */
        object Halt : HeadOutcome()

        /** Queue reported empty. */
        object QueueEmpty : HeadOutcome()
    }

    /** Begins a drain unless one is already sending. */
    internal fun startLoop() {
        if (!sending.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Cleared at drain start, so only triggers that arrive during this drain cause a
                // re-run.
                retrigger.set(false)
                drain()
            } finally {
                // Dropping the flag here, on the same coroutine that holds it, guarantees a
                // new drain can never run while this one is still winding down.
                sending.set(false)
            }
            // A trigger that arrived mid-drain is honored now, after the flag is down, so it
            // cannot contend with the drain that just finished.
            if (retrigger.get()) trigger()
        }
    }

    private suspend fun drain() {
        while (true) {
            // Re-check eligibility and connectivity before every send.
            if (!canSend() || !isOnline()) return

            when (val outcome = sendHead()) {
                is HeadOutcome.QueueEmpty, is HeadOutcome.Halt -> return

                is HeadOutcome.HeadDone -> {
                    headKey = null
                    headAttempts = 0
                    // next loop iteration re-reads the (now) next head
                }

                is HeadOutcome.RetryLater -> {
                    // Reset the per-head backoff count when the head changed.
                    if (outcome.headKey != headKey) {
                        // A null key equals the initial null, so keyless heads share one count.
                        headKey = outcome.headKey
                        headAttempts = 0
                    }
                    // Server-directed wait overrides BackoffPolicy.
                    val wait = outcome.retryInMs ?: run {
                        // Only policy waits advance the count. Server-directed waits leave it
                        // unchanged.
                        headAttempts += 1
                        BackoffPolicy.waitingTimeMs(headAttempts, outcome.profile, random)
                    }
                    ASLogger.debug("[$tag] retrying head in ${wait} ms (attempts=$headAttempts, profile=${outcome.profile}, serverDirected=${outcome.retryInMs != null})")
                    scheduleRetry(wait)
                    // Returning drops the sending flag, so the timer's startLoop can win it.
                    return // backoff timer re-fires the loop, re-reading the head
                }
            }
        }
    }

    /** Schedules the retry wait. Fires [startLoop] from the wait coroutine via the loop scope. */
    private fun scheduleRetry(waitMs: Long) {
        synchronized(backoffLock) {
            // lateinit lets the timer body compare itself against backoffJob.
            lateinit var job: Job
            job = scope.launch {
                delay(waitMs)
                // Only fire if still the live timer, no reentry into startLoop otherwise.
                val shouldStart = synchronized(backoffLock) {
                    // A timer that was cancelled or replaced fails this identity check and never
                    // starts a loop.
                    if (backoffJob === job) {
                        backoffJob = null
                        true
                    } else {
                        false
                    }
                }
                if (shouldStart) startLoop()
            }
            // This is assigned under the lock, so the timer's check cannot run before backoffJob
            // is set.
            backoffJob = job
        }
    }

    /**
     * Nudges a new or woken item into the queue.
     * - Not sending: cancel any wait, start immediately.
     * - Mid-drain: signal a retrigger, a fresh pass starts after the drain exits.
     */
    fun trigger() {
        // This is set before startLoop, so a drain already holding the flag runs again after it
        // exits.
        retrigger.set(true)
        cancelBackoff()
        startLoop()
    }

    /** Stops WITHOUT starting a new loop, for state that must not drain. */
    fun halt() {
        // Clearing this stops a running drain from restarting itself. It does not stop the current
        // drain.
        retrigger.set(false)
        cancelBackoff()
    }

    private fun cancelBackoff() {
        synchronized(backoffLock) {
            backoffJob?.cancel()
            backoffJob = null
        }
    }
}
