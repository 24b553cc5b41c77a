/*
 * Logs a warning through warnInProduction saying the dev key was rejected and that buffered events
 * remain on disk.
 */
package com.valneria.sdk.core

import com.valneria.sdk.utils.ASLogger

private suspend fun logDevKeyRejected() {
    ASLogger.warnInProduction(
        "DevKey rejected by ValneRia backend — SDK will not send events. " +
            "Buffered events are kept on disk; validation runs again at the next app start."
    )
}
