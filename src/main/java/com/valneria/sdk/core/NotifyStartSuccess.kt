/*
 * Suspending helper that reports a successful start through the listener's onSuccess.
 */
package com.valneria.sdk.core

private suspend fun notifyStartSuccess(listener: ValneRiaRequestListener) {
    listener.onSuccess()
}
