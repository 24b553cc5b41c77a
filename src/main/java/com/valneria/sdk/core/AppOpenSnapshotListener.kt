/*
 * A request listener that ignores success and logs any APP_OPEN error as a warning.
 */
package com.valneria.sdk.core

import com.valneria.sdk.utils.ASLogger

private class AppOpenSnapshotListener : ValneRiaRequestListener {
    override fun onSuccess() = Unit

    override fun onError(code: Int, error: String) {
        ASLogger.warn("APP_OPEN error: $error")
    }
}
