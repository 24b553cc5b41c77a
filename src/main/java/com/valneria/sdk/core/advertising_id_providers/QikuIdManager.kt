package com.valneria.sdk.core.advertising_id_providers

/**
 * Stands in for the maker's on-device id service, which is absent off the device.
 *
 * QikuOaidProvider falls back to it when the "com.qiku.id" package is missing; it names no vendor
 * class to reach, so this reports unsupported and yields no OAID.
 */
internal class QikuIdManager {
    val isSupported: Boolean
        get() = false

    fun getOAID(): String? = null
}
