/*
 * Contract for vendor ID providers: fetch runs within the caller's scope and reports either an ID
 * with its limited flag or an exception through Callback.
 */
package com.valneria.sdk.core.advertising_id_providers

import kotlinx.coroutines.CoroutineScope

interface AdvertisingIdProvider {
    fun isSupported(): Boolean
    fun fetch(scope: CoroutineScope, callback: Callback)

    interface Callback {
        fun onAdvertisingIdAvailable(id: String?, isLimited: Boolean)
        fun onAdvertisingIdError(exception: Exception)
    }
}
