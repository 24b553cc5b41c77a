/*
 * Obtains an OAID from the MSA service package. isSupported checks only that the package is
 * installed. fetch first tries to start its KL service, then binds to its ID service through
 * OAIDService.bind. The bind lambda turns the binder into the OAID string or throws OAIDException,
 * and the IGetter from wrapCallbackToGetter passes success or error on to the caller's callback.
 * Exceptions thrown synchronously while building the intent or calling bind are caught in fetch
 * and also sent to onAdvertisingIdError.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.content.Intent

import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

class MsaOaidProvider(private val context: Context) : AdvertisingIdProvider {
    override fun isSupported(): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false.
            context.packageManager.getPackageInfo("com.mdid.msa", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            // startMsaKlService only logs its own failures, so the bind below is still attempted
            // when the start call fails.
            startMsaKlService()
            val intent = Intent("com.bun.msa.action.bindto.service")
                .setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService")
                .putExtra("com.bun.msa.param.pkgname", context.packageName)
            OAIDService.bind(context, intent, wrapCallbackToGetter(callback)) { service ->
                val msaIdInterface = MsaIdInterface.Stub.asInterface(service)
                    ?: throw OAIDException("MsaIdInterface is null")
                // A connected service that reports no support is treated as an error instead of
                // being asked for its id.
                if (!msaIdInterface.isSupported) {
                    throw OAIDException("MsaIdInterface#isSupported returned false")
                }
                msaIdInterface.oaid?.takeIf { it.isNotEmpty() }
                    ?: throw OAIDException("OAID is empty")
            }
        } catch (e: Exception) {
            ASLogger.error("MSA OAID fetch failed", e)
            callback.onAdvertisingIdError(e)
        }
    }

    private fun startMsaKlService() {
        try {
            val intent = Intent("com.bun.msa.action.start.service")
                .setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService")
                .putExtra("com.bun.msa.param.pkgname", context.packageName)
            context.startService(intent)
        } catch (e: Exception) {
            ASLogger.error("Failed to start MSA KL Service", e)
        }
    }

    private fun wrapCallbackToGetter(callback: AdvertisingIdProvider.Callback): IGetter {
        return object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                ASLogger.debug("Msa OAID: $result")
                callback.onAdvertisingIdAvailable(result, false)
            }

            override fun onOAIDGetError(error: Exception?) {
                ASLogger.error("Msa OAID fetch failed ${error?.message}")
                callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
            }
        }
    }
}
