/*
 * Reads an OAID from a service in the com.android.creator package. The service is found by the
 * action android.service.action.msa plus setPackage, rather than by an explicit component.
 * isSupported checks that the package is installed and logs lookup failures. fetch binds through
 * OAIDService and maps the IdsSupplier binder to its oaid. An empty id is reported as available
 * with a null value, not as an error.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.content.Intent

import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

internal class FreemeOaidProvider(private val context: Context) : AdvertisingIdProvider {
    override fun isSupported(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.android.creator", 0) != null
        } catch (e: Exception) {
            ASLogger.error("Freeme isSupported error: ${e.message}")
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        val intent = Intent("android.service.action.msa")
        // No try/catch wraps this call, so exceptions thrown synchronously by bind propagate to
        // whoever called fetch.
        intent.setPackage("com.android.creator")

        OAIDService.bind(context, intent, object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                if (result.isNotEmpty()) {
                    ASLogger.debug("Freeme OAID: $result")
                    callback.onAdvertisingIdAvailable(result, false)
                } else {
                    ASLogger.warn("Freeme OAID is empty")
                    callback.onAdvertisingIdAvailable(null, false)
                }
            }

            override fun onOAIDGetError(error: Exception?) {
                ASLogger.error("Freeme OAID fetch error: ${error?.message}")
                callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
            }
        }) { service ->
            val ids: IdsSupplier? = IdsSupplier.Stub.asInterface(service)
            if (ids != null) {
                // No null or empty check is done here, unlike the other bound providers. An empty
                // result is handled in onOAIDGetComplete instead.
                ids.oaid
            } else {
                throw OAIDException("IdsSupplier is null")
            }
        }
    }
}
