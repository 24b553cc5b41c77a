/*
 * Reads the OAID from Vivo's identifier content provider, gated by a system property that marks
 * identifier support. isSupported only checks that the provider package is installed, while fetch
 * uses isVivoOaidAvailable, so the two checks can disagree.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.net.Uri
import android.os.Build
import com.valneria.sdk.utils.ASLogger
import kotlinx.coroutines.CoroutineScope

class VivoOaidProvider(
    private val context: Context
) : AdvertisingIdProvider {

    private val uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID")

    override fun isSupported(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.vivo.vms.IdProvider", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        if (!isVivoOaidAvailable(context)) {
            // An unsupported device is reported as a null ID rather than as an error.
            callback.onAdvertisingIdAvailable(null, false)
            return
        }

        try {
            // use closes the cursor even when a not-found exception below is thrown. A null
            // cursor, an empty cursor, or a missing or empty value column all end in
            // onAdvertisingIdError.
            context.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) {
                    val oaid = it.getString(it.getColumnIndexOrThrow("value"))
                    if (oaid.isNullOrEmpty()) {
                        throw Exception("Vivo OAID not found")
                    }
                    ASLogger.debug("Vivo OAID: $oaid")
                    callback.onAdvertisingIdAvailable(oaid, false)
                } else {
                    throw Exception("Vivo OAID not found")
                }
            } ?: throw Exception("Vivo OAID not found")
        } catch (e: Exception) {
            ASLogger.error("Failed to fetch Vivo OAID: $e")
            callback.onAdvertisingIdError(e)
        }
    }

    fun isVivoOaidAvailable(context: Context): Boolean {
        // Devices below API 28 (Android P) are always treated as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false

        // Identifier support is flagged by a hidden system property
        return try {
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getMethod("get", String::class.java, String::class.java)
            // Reflection reads the hidden property with a default of "0". Only the exact value "1"
            // counts as supported, and any reflection failure returns false.
            val result = get.invoke(null, "persist.sys.identifierid.supported", "0") as String
            result == "1"
        } catch (e: Exception) {
            false
        }
    }
}
