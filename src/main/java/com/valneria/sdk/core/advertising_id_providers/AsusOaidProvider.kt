/*
 * Reads an OAID by binding to an explicit service component in the com.asus.msa.SupplementaryDID
 * package. isSupported only checks that this package is installed. fetch hands the intent to
 * OAIDService.bind with two pieces: an IGetter that forwards results to the callback, and a lambda
 * that turns the bound IBinder into the id string. Successful ids always go out with isLimited
 * false.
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

internal class AsusOaidProvider(private val context: Context) : AdvertisingIdProvider {
    override fun isSupported(): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // is what yields false in that case.
            context.packageManager.getPackageInfo("com.asus.msa.SupplementaryDID", 0) != null
        } catch (_: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            val intent = Intent("com.asus.msa.action.ACCESS_DID").setComponent(
                    ComponentName(
                            "com.asus.msa.SupplementaryDID",
                            "com.asus.msa.SupplementaryDID.SupplementaryDIDService"
                    )
            )
            OAIDService.bind(context, intent, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    ASLogger.debug("Asus OAID: $result")
                    callback.onAdvertisingIdAvailable(result, false)
                }

                override fun onOAIDGetError(error: Exception?) {
                    ASLogger.error("Asus OAID fetch failed: ${error?.message}")
                    // A null error is replaced here so the callback always receives a non-null
                    // Exception.
                    callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
                }
            }) { service ->
                val idai: IDidAidlInterface? = IDidAidlInterface.Stub.asInterface(service)
                if (idai != null) {
                    if (idai.isSupport) {
                        val oaid = idai.oaid
                        if (oaid == null || oaid.isEmpty()) {
                            throw OAIDException("Asus OAID is empty")
                        }
                        oaid
                    } else {
                        throw OAIDException("Asus IDidAidlInterface#isSupport returned false")
                    }
                } else {
                    // There are three failure cases: a null interface, isSupport returning false,
                    // and a null or empty id. Each one throws OAIDException instead of returning a
                    // value.
                    throw OAIDException("Asus IDidAidlInterface is null")
                }
            }
        } catch (error: Exception) {
            // Catches exceptions thrown synchronously while building the intent or calling bind,
            // and reports them through onAdvertisingIdError.
            ASLogger.error("Asus OAID fetch exception", error)
            callback.onAdvertisingIdError(error)
        }
    }
}
