/*
 * Reads the Honor advertising ID entirely through reflection, so the client class is looked up by
 * name at run time rather than needed at compile time. isSupported asks the client, on the calling
 * thread, whether the ID is available. fetch repeats that check on an IO coroutine, then reads the
 * ID and the limit flag from the returned info object. Every failure, including a missing library,
 * ends as false from isSupported or as one error callback from fetch.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context

import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * OAID provider for Honor devices using the Honor MCS library.
 *
 * Vendor: Honor
 * Client: com.hihonor.ads.identifier.AdvertisingIdClient (accessed via reflection)
 */
internal class HonorOaidProvider(private val context: Context) : AdvertisingIdProvider {

    /**
     * The client method is static, so it is invoked with a null receiver; a null or non-Boolean
     * result counts as false.
     */
    override fun isSupported(): Boolean {
        return try {
            val clientClass = Class.forName("com.hihonor.ads.identifier.AdvertisingIdClient")
            val method = clientClass.getMethod("isAdvertisingIdAvailable", Context::class.java)
            method.invoke(null, context) as? Boolean ?: false
        } catch (e: ClassNotFoundException) {
            ASLogger.warn("Honor MCS library not found: ${e.message}")
            false
        } catch (e: Exception) {
            ASLogger.warn("Honor isSupported check failed: ${e.message}")
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        // The callback is invoked from this IO thread, so callers must switch threads themselves
        // for UI work.
        scope.launch(Dispatchers.IO) {
            try {
                val clientClass = Class.forName("com.hihonor.ads.identifier.AdvertisingIdClient")

                val isAvailableMethod = clientClass.getMethod("isAdvertisingIdAvailable", Context::class.java)
                val isAvailable = isAvailableMethod.invoke(null, context) as? Boolean ?: false
                // Availability is checked again here, so fetch does not rely on isSupported having
                // been called first.
                if (!isAvailable) {
                    callback.onAdvertisingIdError(IllegalStateException("Honor OAID not supported on this device"))
                    return@launch
                }

                val getInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                val info = getInfoMethod.invoke(null, context)

                if (info != null) {
                    // Methods are looked up on the runtime class of the returned object, since its
                    // type is unknown at compile time.
                    val infoClass = info.javaClass
                    val getIdMethod = infoClass.getMethod("getId")
                    val isLimitMethod = infoClass.getMethod("isLimit")

                    val adid = getIdMethod.invoke(info) as? String
                    // If getId returns something other than a String, adid becomes null but is
                    // still reported as success.
                    val limitAdTrackingEnabled = isLimitMethod.invoke(info) as? Boolean ?: false

                    ASLogger.debug("Honor OAID: $adid, isLimit: $limitAdTrackingEnabled")
                    callback.onAdvertisingIdAvailable(adid, limitAdTrackingEnabled)
                } else {
                    ASLogger.info("Honor OAID is null")
                    callback.onAdvertisingIdAvailable(null, false)
                }

            } catch (e: ClassNotFoundException) {
                ASLogger.error("Honor MCS library not found. Add Honor dependencies if targeting Honor devices.")
                callback.onAdvertisingIdError(e)
            } catch (e: Exception) {
                ASLogger.error("Failed to fetch Honor OAID", e)
                callback.onAdvertisingIdError(e)
            }
        }
    }
}
