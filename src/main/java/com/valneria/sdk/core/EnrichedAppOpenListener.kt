/*
 * A request listener whose success callback does nothing and whose error callback logs an APP_OPEN
 * warning.
 */
package com.valneria.sdk.core

import com.valneria.sdk.utils.ASLogger

private class EnrichedAppOpenListener : ValneRiaRequestListener {
    override fun onSuccess() = Unit
    override fun onError(code: Int, error: String) {
        ASLogger.warn("APP_OPEN error: $error")
    }
}
