/*
 * Obtains an OAID from the OpenID service package by binding to its IdentifyService and calling
 * getSerID with the app's package name and a SHA-1 fingerprint of its signing certificate.
 * getSignature produces that fingerprint, fetch caches it in signatureSha1, and createGetter
 * builds the IGetter that passes results on to the callback. The class is open, so
 * OppoExtOaidProvider reuses context, the cache, getSignature and createGetter while overriding
 * fetch, isSupported and wrapCallback.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope

open class OppoOaidProvider(context: Context) : AdvertisingIdProvider {
    /**
     * Kept as the application context so the provider does not hold on to an activity or another
     * shorter-lived context.
     */
    val context: Context = context.applicationContext
    /**
     * Null until the first fetch computes the fingerprint. Both this class's fetch and
     * OppoExtOaidProvider's fetch read and write it.
     */
    var signatureSha1: String? = null

    /**
     * toHexByte sets bit 8 so the hex string always has three digits before the first is dropped.
     * Byte -1 gives 0x1FF, then "1ff", then "ff". Byte 0x0A gives "10a", then "0a", which keeps
     * the leading zero.
     */
    private companion object {
        // Two-digit lowercase hex form of the unsigned byte value
        private fun Byte.toHexByte(): CharSequence =
            Integer.toHexString(0x100 or (this.toInt() and 0xFF))
                .substring(1, 3)
    }

    override fun isSupported(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.heytap.openid", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            val intent = Intent("action.com.heytap.openid.OPEN_ID_SERVICE")
                .setComponent(ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"))
            OAIDService.bind(context, intent, wrapCallback(callback)) { service ->
                val openId = IOpenID.Stub.asInterface(service)
                    ?: throw OAIDException("Oppo IOpenID is null")
                val packageName = context.packageName
                val signature = signatureSha1 ?: getSignature(packageName).also { signatureSha1 = it }
                openId.getSerID(packageName, signature, "OUID")?.takeIf { it.isNotEmpty() }
                    ?: throw OAIDException("Oppo OAID is empty")
            }
        } catch (e: Exception) {
            ASLogger.error("Oppo OAID fetch failed", e)
            callback.onAdvertisingIdError(e)
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    fun getSignature(pkgName: String): String {
        val packageManager = context.packageManager
        val certificate = try {
            // Before API 28 the deprecated GET_SIGNATURES path is used. From API 28 on, signing
            // info replaces it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
                packageInfo.signatures?.firstOrNull()?.toByteArray()
                    ?: throw IllegalStateException("No signature found for $pkgName")
            } else {
                val packageInfo = packageManager.getPackageInfo(
                    pkgName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = packageInfo.signingInfo
                    ?: throw IllegalStateException("No signing info for $pkgName")
                // With several signers the first APK content signer is taken. With one signer the
                // first entry of its certificate history is taken.
                val signatures = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
                signatures?.firstOrNull()?.toByteArray()
                    ?: throw IllegalStateException("No signature found for $pkgName")
            }
        } catch (e: Exception) {
            // Any lookup failure, including the IllegalStateExceptions thrown above, is rethrown
            // as an IllegalStateException that carries only the message.
            throw IllegalStateException("Unable to read signature for $pkgName: ${e.message}")
        }

        val digest = MessageDigest.getInstance("SHA1")
        // SHA-1 yields 20 bytes, so the result is a 40-character lowercase hex string with no
        // separators.
        return digest.digest(certificate).joinToString(separator = "") { it.toHexByte() }
    }

    open fun wrapCallback(callback: AdvertisingIdProvider.Callback): IGetter {
        return createGetter(callback, "Oppo")
    }

    fun createGetter(callback: AdvertisingIdProvider.Callback, providerName: String): IGetter {
        return object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                ASLogger.debug("$providerName OAID: $result")
                callback.onAdvertisingIdAvailable(result, false)
            }

            override fun onOAIDGetError(error: Exception?) {
                ASLogger.error("$providerName OAID fetch failed ${error?.message}")
                callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
            }
        }
    }
}
