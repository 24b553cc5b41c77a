/*
 * Passes the NO_DEV_KEY error to the listener, and skips the call when the listener is null.
 */
package com.valneria.sdk.core

private suspend fun notifyDevKeyRejected(toNotify: ValneRiaRequestListener?) {
    toNotify?.onError(RequestError.NO_DEV_KEY.code, "Invalid Dev Key")
}
