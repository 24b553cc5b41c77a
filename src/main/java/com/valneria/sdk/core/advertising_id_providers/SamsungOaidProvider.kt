/*
 * Reads the OAID from Samsung's DeviceIdService by binding it with an explicit component and
 * converting the returned binder to IDeviceIdService. fetch reports a missing service as an error
 * at once. Otherwise, success and failure arrive later through the IGetter, which passes them to
 * the AdvertisingIdProvider.Callback.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger
import kotlinx.coroutines.CoroutineScope

class SamsungOaidProvider(private val context: Context) : AdvertisingIdProvider {

    /**
     * Unlike isSupported, this check requests GET_SERVICES. Both treat any exception, including a
     * missing package, as unavailable.
     */
    private fun isSamsungServiceAvailable(context: Context) = try {
        context.packageManager.getPackageInfo("com.samsung.android.deviceidservice", PackageManager.GET_SERVICES) != null
    } catch (e: Exception) {
        false
    }

    override fun isSupported(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.samsung.android.deviceidservice", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        // Returning after the error callback keeps bind from being attempted against a package
        // that is not installed.
        if (!isSamsungServiceAvailable(context)) {
            callback.onAdvertisingIdError(OAIDException("Samsung DeviceIdService not available"))
            return
        }

        // The explicit ComponentName addresses the service class directly, without an intent
        // action.
        val samsungIntent = Intent().apply {
            component = ComponentName(
                "com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService"
            )
        }

        val getter = object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                ASLogger.debug("Samsung OAID received: $result")
                callback.onAdvertisingIdAvailable(result, false)
            }

            override fun onOAIDGetError(error: Exception?) {
                ASLogger.error("Samsung OAID error: ${error?.message}")
                // A null error is swapped for a generic exception, so onAdvertisingIdError never
                // receives null.
                callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
            }
        }

        val caller = object : OAIDService.RemoteCaller {
            override fun callRemoteInterface(binder: IBinder): String {
                // A null interface from asInterface is raised as an OAIDException instead of
                // producing an ID.
                val service = IDeviceIdService.Stub.asInterface(binder)
                service?.let {
                    return it.getOAID()
                }
                throw OAIDException("IDeviceIdService is null")
            }
        }

        OAIDService.bind(context, samsungIntent, getter, caller)
    }

}
