/*
 * Fetches the Google advertising ID through AdvertisingIdClient and reports it together with the
 * Play Services limit-ad-tracking flag. isSupported delegates to AdvertisingIdManager. fetch
 * launches a coroutine in the caller's scope so the blocking lookup runs off the main thread, and
 * fetch itself returns immediately. Callbacks run on an IO dispatcher thread, so callback code
 * must not assume the main thread.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context

import com.valneria.sdk.utils.ASLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Provider for Google Advertising ID (AAID) via Google Play Services.
 */
internal class GoogleAaidProvider(
    private val context: Context
) : AdvertisingIdProvider {

    /**
     * Checks whether Google Play Services is available at runtime.
     */
    override fun isSupported(): Boolean {
        return AdvertisingIdManager.isGooglePlayServicesAvailable(context)
    }

    /**
     * Fetches the AAID on the IO dispatcher.
     */
    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        // getAdvertisingIdInfo blocks on a Play Services connection and throws
        // IllegalStateException when called on the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val advertisingId = adInfo.id
                val limitAdTracking = adInfo.isLimitAdTrackingEnabled

                ASLogger.debug("AAID: $advertisingId, limitAdTracking=$limitAdTracking")

                if (advertisingId != null) {
                    callback.onAdvertisingIdAvailable(advertisingId, limitAdTracking)
                } else {
                    // Return zeros when AAID is unavailable
                    callback.onAdvertisingIdAvailable(
                        "00000000-0000-0000-0000-000000000000",
                        limitAdTracking
                    )
                }
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                ASLogger.error("Failed to fetch AAID: ${error::class.java.simpleName} - ${error.message}")
                // The original throwable is kept as the cause, so its type and stack trace survive
                // the wrapping into a plain Exception.
                callback.onAdvertisingIdError(Exception("AAID unavailable: ${error.message}", error))
            }
        }
    }
}
