/*
 * Reads the Huawei OAID through reflection on the HMS advertising ID client. isSupported first
 * asks the client whether the ID is available. If it is not, isSupported still returns true when
 * any of three Huawei packages is installed. That package check is reached only when the client
 * class loads. fetch skips the availability check and calls getAdvertisingIdInfo directly on an IO
 * coroutine. It reports the ID and the limit flag, a null ID when no info comes back, or the
 * exception through the callback.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.content.pm.PackageManager

import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Provider for retrieving OAID on Huawei devices via Huawei Mobile Services (HMS).
 *
 * Vendor: Huawei
 * SDK: HMS Ads Identifier SDK
 * Provider: Huawei AdvertisingIdClient
 */
internal class HuaweiOaidProvider(private val context: Context) : AdvertisingIdProvider {
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed. The returned
     * info is discarded, because only presence matters.
     */
    private fun hasHuaweiPackage(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The API result is tried before the package fallbacks, so a true answer returns without any
     * package lookups.
     */
    override fun isSupported(): Boolean {
        return try {
            // Check if Huawei API availability method returns true
            val isAdvertisingIdAvailableMethod = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                .getMethod("isAdvertisingIdAvailable", Context::class.java)
            val apiAvailable = isAdvertisingIdAvailableMethod.invoke(null, context) as? Boolean ?: false

            // Found API available is enough
            if (apiAvailable) return true

            // Otherwise also accept presence of common Huawei packages
            if (hasHuaweiPackage("com.huawei.hwid")) return true
            if (hasHuaweiPackage("com.huawei.hwid.tv")) return true
            if (hasHuaweiPackage("com.huawei.hms")) return true

            // Reached only when the API says no and none of the three packages is installed.
            false
        } catch (e: ClassNotFoundException) {
            // Huawei HMS library not available
            ASLogger.warn("Huawei HMS library not found: ${e.message}")
            // Class.forName runs before the package checks, so a missing HMS library returns false
            // here even if Huawei packages are present.
            false
        } catch (e: Exception) {
            ASLogger.warn("Huawei isSupported check failed: ${e.message}")
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        // Reflective calls run on Dispatchers.IO, and the callback fires on that background
        // thread.
        scope.launch(Dispatchers.IO) {
            try {
                // Use reflection to access Huawei AdvertisingIdClient.
                val clientClass = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                // No isAdvertisingIdAvailable call is made here. An unsupported device shows up as
                // an exception from this call or as a null info object.
                val getInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                val info = getInfoMethod.invoke(null, context)

                if (info != null) {
                    val infoClass = info.javaClass
                    val getIdMethod = infoClass.getMethod("getId")
                    val isEnabledMethod = infoClass.getMethod("isLimitAdTrackingEnabled")

                    val advertisingId = getIdMethod.invoke(info) as? String
                    // A null or non-Boolean flag defaults to false, meaning tracking is not
                    // limited.
                    val limitAdTracking = isEnabledMethod.invoke(info) as? Boolean ?: false

                    ASLogger.debug("Huawei OAID: $advertisingId, limitAdTracking=$limitAdTracking")
                    callback.onAdvertisingIdAvailable(advertisingId, limitAdTracking)
                } else {
                    ASLogger.info("Huawei OAID is null")
                    callback.onAdvertisingIdAvailable(null, false)
                }
            } catch (e: ClassNotFoundException) {
                ASLogger.error("Huawei HMS library not found. Add Huawei dependencies if targeting HMS devices.")
                callback.onAdvertisingIdError(e)
            } catch (e: Exception) {
                // The exception is logged through its string form and passed unchanged to the
                // callback.
                ASLogger.error("Failed to fetch Huawei OAID: $e")
                callback.onAdvertisingIdError(e)
            }
        }
    }
}
