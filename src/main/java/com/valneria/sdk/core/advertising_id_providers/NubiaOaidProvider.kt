/*
 * Reads an OAID from a content provider on Android 10 and later by making one call on a
 * ContentProviderClient and checking the returned Bundle. Each failure path ends in
 * onAdvertisingIdError: an unsupported version, a missing provider, a null bundle, a nonzero code,
 * an empty id or a thrown exception. Success ends in onAdvertisingIdAvailable.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build

import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

class NubiaOaidProvider(private val context: Context) : AdvertisingIdProvider {

    @SuppressLint("AnnotateVersionCheck")
    override fun isSupported(): Boolean {
        // Only the platform version is checked here. Whether the provider exists is found out in
        // fetch, where a null client becomes an error.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        if (!isSupported()) {
            val ex = OAIDException("Only supports Android 10.0+ for Nubia")
            ASLogger.error(ex.message ?: "OAID not supported")
            callback.onAdvertisingIdError(ex)
            return
        }
        try {
            val uri = Uri.parse("content://cn.nubia.identity/identity")
            // acquireContentProviderClient returns null when no provider is registered for the
            // authority, and the check below turns that into an error.
            val providerClient = context.contentResolver.acquireContentProviderClient(uri)
            if (providerClient == null) {
                callback.onAdvertisingIdError(OAIDException("ContentProviderClient is null"))
                return
            }
            // The client is released right after the single call, before the bundle is read, so
            // neither a failing call nor the early returns below leave it open.
            val bundle = try {
                providerClient.call("getOAID", null, null)
            } finally {
                // close() is only available from API 24; older versions use release()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    providerClient.close()
                } else {
                    providerClient.release()
                }
            }
            if (bundle == null) {
                callback.onAdvertisingIdError(OAIDException("OAID bundle is null"))
                return
            }
            // A missing code key defaults to -1, so only an explicit 0 counts as success. For
            // example, a bundle that holds only an id is still rejected.
            val code = bundle.getInt("code", -1)
            if (code != 0) {
                val msg = bundle.getString("message")
                callback.onAdvertisingIdError(OAIDException("OAID fetch error: $msg"))
                return
            }
            val oaid = bundle.getString("id")
            if (oaid.isNullOrEmpty()) {
                callback.onAdvertisingIdError(OAIDException("OAID is empty"))
                return
            }
            callback.onAdvertisingIdAvailable(oaid, false)
        } catch (e: Exception) {
            ASLogger.error("Nubia OAID fetch failed", e)
            callback.onAdvertisingIdError(e)
        }
    }
}
