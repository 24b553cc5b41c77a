/*
 * Reads an OAID by binding to an explicit DeviceIdService component in the
 * com.coolpad.deviceidsupport package, using an intent with no action. isSupported only checks
 * that this package is installed. fetch passes an IGetter that forwards results to the callback,
 * and a lambda that asks the bound IDeviceIdManager for the id. The id always reaches the callback
 * with isLimited false.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

internal class CoolpadOaidProvider(private val context: Context) : AdvertisingIdProvider {
    override fun isSupported(): Boolean {
        return try {
            // A missing package makes getPackageInfo throw, and the catch turns that into false.
            context.packageManager.getPackageInfo("com.coolpad.deviceidsupport", 0) != null
        } catch (_: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            val intent = Intent().setComponent(
                    ComponentName(
                            "com.coolpad.deviceidsupport",
                            "com.coolpad.deviceidsupport.DeviceIdService"
                    )
            )

            OAIDService.bind(context, intent, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    ASLogger.debug("Coolpad OAID: $result")
                    callback.onAdvertisingIdAvailable(result, false)
                }

                override fun onOAIDGetError(error: Exception?) {
                    ASLogger.error("Coolpad OAID fetch failed: ${error?.message}")
                    callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
                }
            }) { service ->
                val manager: IDeviceIdManager? = IDeviceIdManager.Stub.asInterface(service)
                if (manager != null) {
                    // The service is queried with the calling app's own package name. A null or
                    // empty reply becomes an OAIDException rather than being returned.
                    val oaid = manager.getOAID(context.packageName)
                    if (oaid == null || oaid.isEmpty()) {
                        throw OAIDException("Coolpad OAID is empty")
                    }
                    oaid
                } else {
                    throw OAIDException("Coolpad IDeviceIdManager is null")
                }
            }
        } catch (error: Exception) {
            // Catches exceptions thrown synchronously while building the intent or calling bind,
            // and reports them as errors.
            ASLogger.error("Coolpad OAID fetch exception", error)
            callback.onAdvertisingIdError(error)
        }
    }
}
