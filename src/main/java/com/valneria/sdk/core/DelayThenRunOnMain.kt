package com.valneria.sdk.core

import com.valneria.sdk.utils.Util
import kotlinx.coroutines.delay

/** Waits [delayMs], then runs [block] on the main thread. */
internal suspend fun delayThenRunOnMain(delayMs: Long, block: () -> Unit) {
    // Delay is cancellable, so cancelling the coroutine here skips block entirely.
    delay(delayMs)
    Util.runOnMain { block() }
}
