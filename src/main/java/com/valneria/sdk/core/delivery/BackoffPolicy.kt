package com.valneria.sdk.core.delivery

import java.util.Random
import kotlin.math.min

/**
 * Pure exponential-backoff calculator with jitter. Free of any I/O or retry-state
 * tracking, the DeliveryLoop owns that. Math-only, so it is deterministic under a seeded [Random].
 */
internal object BackoffPolicy {

    /**
     * @param retries current attempt count
     * @param profile timing profile for the failing event type
     * @param random injectable source, seed a `Random` in tests for stable jitter
     * @return wait time in millis; 0 for [retries] < 1 (no wait)
     */
    fun waitingTimeMs(retries: Int, profile: BackoffProfile, random: Random = Random()): Long {
        if (retries < 1) return 0L
        // retries == 1 -> 1*base (exponent 0); retries == 2 -> 2*base (exponent 1); retries == 3 -> 4*base (exponent 2); ...
        val exponent = min(retries - 1, 40)
        // Clamping exponent at 40 keeps the shift inside Long, and 2^40 times either profile's base
        // still fits in a Long before the cap is applied.
        val multiplier = 1L shl exponent
        // The cap applies before jitter, so a wait never exceeds capMs. With STANDARD and
        // retries=3, 4 * 120_000 = 480_000 ms, which jitter turns into 240_000..480_000.
        val raw = min(multiplier * profile.baseMs, profile.capMs)
        return (jitter(random) * raw).toLong()
    }

    /** Uniform draw in [0.5, 1.0), backoff is only ever shortened, never extended. */
    fun jitter(random: Random = Random()): Double = 0.5 + random.nextDouble() * 0.5
}
