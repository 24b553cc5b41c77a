/*
 * Calls a supplied callback whenever the system reports that a network with internet capability is
 * available. start registers a single shared callback object and stop unregisters that same
 * object, so the two calls are expected to alternate.
 */
package com.valneria.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class NetworkMonitor(
    context: Context,
    private val onAvailable: () -> Unit
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Runs once for each network that becomes available, so several networks can trigger
        // onAvailable more than once.
        override fun onAvailable(network: Network) {
            ASLogger.debug("Internet is now available")
            onAvailable()
        }
    }

    fun start() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun stop() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
