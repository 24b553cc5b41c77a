/*
 * Exposes app, device, locale and network attributes as getters that re-read the Context, Build,
 * the default Locale or system services on every access. Nothing is cached, so locale or network
 * changes show up on the next read.
 */
package com.valneria.sdk.core

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import com.valneria.sdk.utils.ConnectivityUtil
import com.valneria.sdk.utils.Util

import java.util.Locale

class DeviceInfoProvider(private val context: Context) {

    val appId: String
        get() = context.packageName

    val appName: String?
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Any exception from the package lookup, such as the package not being found, turns into null
     * instead of propagating.
     */
    val appVersion: String?
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }

    val sdkVersion: String
        get() = "v3.1.0"

    val deviceModel: String
        get() = Build.MODEL ?: "unknown"

    val deviceBrand: String
        get() = Build.BRAND ?: "unknown"

    /**
     * Uses the smallest screen width, so rotating the device does not change the result; for
     * example, 411dp gives "phone" and 800dp gives "tablet".
     */
    val deviceType: String
        get() {
            val config = context.resources.configuration
            val widthDp = config.smallestScreenWidthDp
            return if (widthDp >= 600) "tablet" else "phone"
        }

    /**
     * Reads the same Build.MODEL as deviceModel but has no "unknown" fallback, so it can be null.
     */
    val hardwareModel: String?
        get() = Build.MODEL

    val deviceManufacturer: String?
        get() = Build.MANUFACTURER

    val osVersion: String
        get() = Build.VERSION.RELEASE ?: "unknown"

    val language: String
        get() = Locale.getDefault().language

    val countryCode: String
        get() = Locale.getDefault().country

    /**
     * Returns the Boolean from ConnectivityUtil.isWifi for the current connectivity type, not the
     * type itself.
     */
    val connectivityType: Boolean?
        get() = ConnectivityUtil.isWifi(ConnectivityUtil.getConnectivityType(context))

    val carrier: String?
        get() {
            // The as? cast yields null when the service is not a TelephonyManager, so carrier
            // becomes null instead of throwing.
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            return manager?.networkOperatorName
        }

    val advertisingId: String?
        get() = Util.getUsableGoogleAdId(context)

    val deviceId: String
        get() = Util.getOrCreateUUID(context)

    /**
     * Both city and ip are always null here.
     */
    val city: String?
        get() = null

    val ip: String?
        get() = null

    /**
     * Reads the http.agent JVM property, which is null if the property is unset.
     */
    val userAgent: String?
        get() = System.getProperty("http.agent")
}
