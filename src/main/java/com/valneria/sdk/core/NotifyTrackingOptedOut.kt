/*
 * Reports an opted-out device to the listener as a STOP_TRACKING error.
 */
package com.valneria.sdk.core

private suspend fun notifyTrackingOptedOut(listener: ValneRiaRequestListener) {
    listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking")
}
