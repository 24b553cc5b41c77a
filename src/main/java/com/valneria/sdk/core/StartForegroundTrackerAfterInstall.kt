/*
 * Suspending wrapper that starts the foreground tracker on the given SDK instance.
 */
package com.valneria.sdk.core

internal suspend fun startForegroundTrackerAfterInstall(sdk: ValneRiaSDK) {
    sdk.startForegroundTracker()
}
