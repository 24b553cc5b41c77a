/*
 * Variant of OppoOaidProvider that binds to a different service package and component. It shares
 * the parent's application context, cached signature and getter building. fetch binds through
 * OAIDService.bind, and in the bind lambda it asks IStdID.getSerID for the id using the app's
 * package name and SHA-1 signature. It throws OAIDException when the interface or the id is
 * missing.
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

class OppoExtOaidProvider(context: Context) : OppoOaidProvider(context) {

    override fun isSupported(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.coloros.mcs", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            val intent = Intent("action.com.oplus.stdid.ID_SERVICE")
                .setComponent(ComponentName("com.coloros.mcs", "com.oplus.stdid.IdentifyService"))
            OAIDService.bind(context, intent, wrapCallback(callback)) { service ->
                val std = IStdID.Stub.asInterface(service)
                    ?: throw OAIDException("OppoExt IStdID is null")
                val packageName = context.packageName
                // The signature is computed once per instance and stored in the inherited
                // signatureSha1, so later fetches skip the package manager lookup.
                val signature = signatureSha1 ?: getSignature(packageName).also { signatureSha1 = it }
                std.getSerID(packageName, signature, "OUID")?.takeIf { it.isNotEmpty() }
                    ?: throw OAIDException("OppoExt OAID is empty")
            }
        } catch (e: Exception) {
            ASLogger.error("OppoExt OAID fetch failed", e)
            callback.onAdvertisingIdError(e)
        }
    }

    /**
     * Overriding the parent's open wrapCallback only changes the log label to OppoExt.
     */
    override fun wrapCallback(callback: AdvertisingIdProvider.Callback): IGetter {
        return createGetter(callback, "OppoExt")
    }
}
