/*
 * Obtains the OAID advertising identifier on Qiku devices, either by binding the Qiku ID service
 * or, when its package is absent, by asking QikuIdManager directly. isSupported and fetch make the
 * same package check, so both choose the same branch. In the bound path, results arrive only
 * through the IGetter, which forwards success and failure to the AdvertisingIdProvider.Callback.
 * The fallback path invokes the callback before fetch returns.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger
import kotlinx.coroutines.CoroutineScope

class QikuOaidProvider(private val context: Context) : AdvertisingIdProvider {

    /**
     * Only NameNotFoundException is caught, so a missing package gives false while any other
     * package manager failure propagates to the caller.
     */
    private fun isQikuServiceAvailable(context: Context) = try {
        context.packageManager.getPackageInfo("com.qiku.id", 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun isSupported(): Boolean {
        return try {
            if (isQikuServiceAvailable(context)) {
                true
            } else {
                // With no ID service package, support depends on QikuIdManager, and any exception
                // it throws counts as unsupported.
                val fallback = QikuIdManager()
                fallback.isSupported
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        if (isQikuServiceAvailable(context)) {
            // The action is narrowed to the com.qiku.id package, so only a service in that app can
            // match.
            val qiKuIntent = Intent("qiku.service.action.id").apply {
                setPackage("com.qiku.id")
            }

            val getter = object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    ASLogger.debug("Qiku OAID: $result")
                    callback.onAdvertisingIdAvailable(result, false)
                }

                override fun onOAIDGetError(error: Exception?) {
                    ASLogger.error("Qiku OAID service error: ${error?.message}")
                    // A null error is replaced, so the callback always receives a non-null
                    // exception.
                    callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
                }
            }

            val caller = object : OAIDService.RemoteCaller {
                override fun callRemoteInterface(binder: IBinder): String {
                    // A null interface is turned into an OAIDException instead of an ID.
                    val service = IOAIDInterface.Stub.asInterface(binder)
                    service?.let {
                        return it.getOAID()
                    }
                    throw OAIDException("IOAIDInterface is null")
                }
            }

            OAIDService.bind(context, qiKuIntent, getter, caller)

        } else {
            // Without the ID service, ask the vendor ID manager directly
            try {
                val fallback = QikuIdManager()
                val oaid = fallback.getOAID()

                // A null or empty ID becomes an exception, so it is reported through the same
                // catch as any other failure.
                if (oaid.isNullOrEmpty()) {
                    throw OAIDException("Qiku Fallback OAID is empty")
                }

                callback.onAdvertisingIdAvailable(oaid, false)

            } catch (e: Exception) {
                ASLogger.error("Qiku fallback OAID error: ${e.message}")
                callback.onAdvertisingIdError(e)
            }
        }
    }
}
