/*
 * Suspending call that starts the foreground tracker on the given SDK instance.
 */
package com.valneria.sdk.core

internal suspend fun startForegroundTrackerAfterOrchestrator(sdk: ValneRiaSDK) {
    sdk.startForegroundTracker()
}
