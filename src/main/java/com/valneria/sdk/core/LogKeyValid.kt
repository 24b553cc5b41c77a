/*
 * Logs an info message reporting that the SDK has initialized.
 */
package com.valneria.sdk.core

import com.valneria.sdk.utils.ASLogger

private suspend fun logKeyValid() {
    ASLogger.info("ValneRia SDK initialized")
}
