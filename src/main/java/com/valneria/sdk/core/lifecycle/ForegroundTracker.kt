package com.valneria.sdk.core.lifecycle

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App-foreground lifecycle owner for the SDK \u2014 groups these parts in
 * one class:
 *
 *   1. `ProcessLifecycleOwner` registration (so the SDK sees the app's actual
 *      process foreground/background transitions, not per-Activity ones).
 *   2. `APP_OPEN` emission with a debounce gate, so quick back-and-forth
 *      app switches don't produce duplicate open events.
 *   3. Cumulative foreground-time accumulation across full start\u2192stop cycles,
 *      with a periodic ticker while the process is in the foreground that
 *      folds the open segment into the running total.
 *   4. Cleanup of every observer / coroutine on stop.
 *
 * Lifecycle is paired (`start` / `stop`). The two pieces (APP_OPEN + fg tick)
 * share one observer so we don't double-subscribe to the process lifecycle.
 *
 * Cross-thread notes: the foreground-time lock + tick job isolate the
 * concurrent accumulator state. All persisted state stays behind the
 * lambdas \u2014 this class is a pure orchestrator.
 */
internal class ForegroundTracker(
    /** True once the SDK is in its started state. */
    private val getIsStarted: () -> Boolean,
    /** Current time in seconds for debounce comparisons. */
    private val getNowSeconds: () -> Long,
    /** Most recent APP_OPEN timestamp (0 == never). */
    private val getLastAppOpenTimestamp: () -> Long,
    private val setLastAppOpenTimestamp: (Long) -> Unit,
    /** APP_OPEN debounce window, in milliseconds. */
    private val getDebounceMs: () -> Long,
    /** Invoked when foreground conditions are met (started, not debounced). */
    private val onAppOpen: () -> Unit,
    /** Scope for the in-foreground ticker coroutine. */
    private val scope: CoroutineScope,
    /** Closed-segments running total accessor. */
    private val getFgTimeTotalMs: () -> Long,
    private val setFgTimeTotalMs: (Long) -> Unit,
    /** Monotonic clock. */
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    /** Ticker cadence. */
    private val tickIntervalMs: Long = Constants.FG_TIME_TICK_MS,
) {

    // ---- Foreground-time accumulator ----
    private val fgLock = Any()

    /**
     * Open foreground segment start time, or null while backgrounded.
     * Synchronized via `fgLock` so the ticker coroutine, the background
     * branch, and `currentFgTimeTotalMs` never see torn state.
     */
    private var foregroundSinceMs: Long? = null
    private var tickJob: Job? = null

    private var processObserver: LifecycleEventObserver? = null

    /** Idempotent: does nothing if the observer is already registered. */
    fun start() {
        if (processObserver != null) return
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> handleProcessEnteredForeground()
                Lifecycle.Event.ON_STOP -> handleProcessEnteredBackground()
                else -> {}
            }
        }
        processObserver = observer
        // Lifecycle observers are brought up to the current state on registration, so ON_START
        // arrives right away if the app is already in the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    /**
     * Tear down the observer and accumulate any still-open segment. Safe
     * to call when never started (no-op).
     */
    fun stop() {
        processObserver?.let {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
        }
        processObserver = null
        // Seals any open segment so its time is added before tracking ends. Repeated calls add
        // nothing once the start is null.
        handleProcessEnteredBackground()
    }

    /**
     * Cumulative foreground time, in ms, including any currently-open
     * segment. Returns just the persisted total if the process is
     * currently backgrounded.
     */
    fun currentFgTimeTotalMs(): Long = synchronized(fgLock) {
        // Reads the open slice without writing it, so querying never changes the stored total.
        val openDuration = foregroundSinceMs?.let { nowMs() - it } ?: 0L
        getFgTimeTotalMs() + openDuration
    }

    /**
     * Open a fresh segment, then check the APP_OPEN debounce gate.
     */
    internal fun handleProcessEnteredForeground() {
        // The segment opens before the started check, so foreground time is counted even while the
        // SDK is not started; only APP_OPEN is gated.
        beginForegroundSegment()
        if (!getIsStarted()) return
        try {
            val now = getNowSeconds()
            val last = getLastAppOpenTimestamp()
            // Integer division truncates, so a 1500 ms window becomes a 1 s window.
            val debounceSeconds = getDebounceMs() / Constants.ONE_SECOND
            // A stored 0 means never opened, so the first open is never debounced. With last =
            // 100, now = 104 and a 5 s window, the open is suppressed.
            if (last > 0L && now - last < debounceSeconds) {
                ASLogger.debug("APP_OPEN debounced (${now - last}s < ${debounceSeconds}s)")
                return
            }
            // The timestamp is written only when the event fires, so debounced opens do not extend
            // the window.
            setLastAppOpenTimestamp(now)
            onAppOpen()
        } catch (e: Exception) {
            // Failures are logged, not propagated.
            ASLogger.warn("APP_OPEN foreground tracking failed: ${e.message}")
        }
    }

    internal fun handleProcessEnteredBackground() {
        synchronized(fgLock) {
            tickJob?.cancel()
            tickJob = null
            accumulateOpenSegmentLocked()
            foregroundSinceMs = null
        }
    }

    private fun beginForegroundSegment() {
        synchronized(fgLock) {
            // An already open segment keeps its start time and does not launch a second ticker.
            if (foregroundSinceMs != null) return // already open (defensive)
            foregroundSinceMs = nowMs()
            tickJob = scope.launch {
                while (isActive) {
                    delay(tickIntervalMs)
                    synchronized(fgLock) {
                        accumulateOpenSegmentLocked()
                    }
                }
            }
        }
    }

    /**
     * Internal: slide the open segment forward to "now", adding the elapsed
     * slice to the closed-segments total. Must be called with `fgLock` held.
     *
     * Called both from the periodic ticker while foregrounded and from the
     * background branch (to seal the open segment). The "advance start time
     * to now" step makes the ticker and background paths idempotent against
     * double-accumulation.
     */
    private fun accumulateOpenSegmentLocked() {
        // A null start means no open segment. A ticker that was waiting on the lock while the
        // background branch sealed the segment adds nothing.
        val since = foregroundSinceMs ?: return
        val now = nowMs()
        val delta = now - since
        if (delta > 0) setFgTimeTotalMs(getFgTimeTotalMs() + delta)
        // Moving the start to now means each call adds only the new slice. A segment opened at
        // 1000 ms adds 60000 at a tick at 61000 ms, then 9000 when backgrounded at 70000 ms.
        foregroundSinceMs = now
    }
}
