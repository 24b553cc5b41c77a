package com.valneria.sdk.core

import com.valneria.sdk.utils.Constants
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun awaitDeferredLookupInputs(
        sdk: ValneRiaSDK,
        referrerStillComing: Boolean,
        settled: CompletableDeferred<Unit>
    ) {
        // Wait for install-referrer resolution before picking a lookup id.
        if (referrerStillComing) {
            settled.await()
        }
        // Poll every DEFERRED_DL_ID_POLL_MS until either a deferred token or a lookup id is available.
        while (sdk.prefsStore.getDeferredToken() == null && sdk.pickDeferredLookupId() == null) {
            // There is no timeout: the loop ends only when a token or lookup id appears, or the
            // coroutine is cancelled.
            delay(Constants.DEFERRED_DL_ID_POLL_MS)
        }
}
