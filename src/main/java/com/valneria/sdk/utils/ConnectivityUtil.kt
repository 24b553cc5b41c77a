/*
 * Finds which transport the device's active network uses and returns it as a NetworkCapabilities
 * transport constant, or UNKNOWN. isWifi then tells whether such a value counts as Wi-Fi. Any
 * exception while reading is logged as a warning and also yields UNKNOWN.
 */
package com.valneria.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

internal object ConnectivityUtil {
    const val UNKNOWN = -1

    fun getConnectivityType(context: Context): Int {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return UNKNOWN

            // Below API 23 activeNetwork is unavailable, so the legacy type from activeNetworkInfo
            // is returned; it is a ConnectivityManager TYPE value, not a transport constant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                return connectivityManager.activeNetworkInfo?.type ?: UNKNOWN
            }

            val network = connectivityManager.activeNetwork ?: return UNKNOWN
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return UNKNOWN

            // The first matching branch wins. For example, a network carrying both Wi-Fi and VPN
            // transports yields TRANSPORT_WIFI.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    NetworkCapabilities.TRANSPORT_WIFI

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    NetworkCapabilities.TRANSPORT_CELLULAR

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    NetworkCapabilities.TRANSPORT_ETHERNET

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                    NetworkCapabilities.TRANSPORT_VPN

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ->
                    NetworkCapabilities.TRANSPORT_BLUETOOTH

                // The Wi-Fi Aware and LoWPAN transports exist only from API 26 and 27
                // respectively, so these version checks keep older devices from testing them.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ->
                    NetworkCapabilities.TRANSPORT_WIFI_AWARE

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) ->
                    NetworkCapabilities.TRANSPORT_LOWPAN

                else -> UNKNOWN
            }
        } catch (e: Exception) {
            ASLogger.warn("ConnectivityUtil", "Couldn't read connectivity type: ${e.message}")
            UNKNOWN
        }
    }

    fun isWifi(type: Int): Boolean {
        // Wi-Fi Aware also counts as Wi-Fi; UNKNOWN and every other value give false.
        return when (type) {
            NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_WIFI_AWARE -> true
            else -> false
        }
    }
}
