/*
 * Obtains an OAID through non-public KeyguardManager methods called by reflection, with no service
 * binding. isSupported invokes isSupported on the keyguard service. fetch invokes obtainOaid
 * synchronously on the calling thread and does not use the scope. Unlike the bound-service
 * providers, every failure path reports onAdvertisingIdAvailable(null, false) and never calls
 * onAdvertisingIdError.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context

import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

internal class CooseaOaidProvider(private val context: Context) : AdvertisingIdProvider {
    @SuppressLint("PrivateApi")
    override fun isSupported(): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                ?: return false
        return try {
            // Non-public KeyguardManager method, looked up by reflection
            val method = km.javaClass.getDeclaredMethod("isSupported")
            val res = method.invoke(km)
            // invoke returns Any?, so this comparison is true only when the boxed result is
            // Boolean true; null or any other value gives false.
            res == true
        } catch (_: Exception) {
            false
        }
    }

    @SuppressLint("PrivateApi")
    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (km == null) {
            ASLogger.error("Coosea OAID fetch failed: Keyguard Manager is null")
            callback.onAdvertisingIdAvailable(null, false)
            return
        }
        try {
            val method = km.javaClass.getDeclaredMethod("obtainOaid")
            val res = method.invoke(km)
            // A null return from obtainOaid passes through to the callback as a null id.
            val oaid = res?.toString()

            ASLogger.debug("Coosea OAID: $oaid")
            // This API gives no limit-tracking flag, so isLimited is always false.
            callback.onAdvertisingIdAvailable(oaid, isLimited = false)
        } catch (error: Exception) {
            ASLogger.error("Coosea OAID fetch failed: ${error.message}")
            callback.onAdvertisingIdAvailable(null, false)
        }
    }
}
