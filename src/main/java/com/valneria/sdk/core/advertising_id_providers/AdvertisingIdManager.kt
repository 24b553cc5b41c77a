/*
 * Picks a vendor-specific advertising-ID provider and hands the fetch to it with the caller's
 * scope and callback. The provider is chosen by checking Play Services availability first, then
 * Build manufacturer, brand and display strings, then system properties and installed packages.
 * The first match in the when wins, so branch order decides routing. When no provider matches, or
 * building or starting one throws, the callback receives (null, false) rather than an exception.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

import com.valneria.sdk.utils.ASLogger
import com.google.android.gms.common.GoogleApiAvailabilityLight

import kotlinx.coroutines.CoroutineScope

object AdvertisingIdManager {

    /**
     * The try also wraps provider.fetch, so a synchronous throw from fetch ends in the same (null,
     * false) fallback as a failed lookup.
     */
    fun fetchId(context: Context, scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        try {
            // Order matters: a Motorola device without Play Services still gets
            // GoogleAaidProvider. A device whose manufacturer is "OPLUS" and brand is "realme"
            // hits isOplusDevice first and gets OppoExtOaidProvider. A plain realme device reaches
            // isOppoDevice and gets OppoOaidProvider.
            val provider: AdvertisingIdProvider? = when {
                isGooglePlayServicesAvailable(context) -> GoogleAaidProvider(context)
                isMotorolaDevice() -> GoogleAaidProvider(context)
                isHuaweiDevice() -> HuaweiOaidProvider(context)
                isXiaomiDevice() -> XiaomiOaidProvider(context)
                isHonorDevice() -> HonorOaidProvider(context)
                isVivoDevice() -> VivoOaidProvider(context)
                isSamsungDevice() -> SamsungOaidProvider(context)
                isQikuDevice() -> QikuOaidProvider(context)
                isNubiaDevice() -> NubiaOaidProvider(context)
                isMeizuDevice() -> MeizuOaidProvider(context)
                isLenovoDevice() -> LenovoOaidProvider(context)
                isFreemeDevice() -> FreemeOaidProvider(context)
                isCooseaDevice() -> CooseaOaidProvider(context)
                isAsusDevice() -> AsusOaidProvider(context)
                isOplusDevice() -> OppoExtOaidProvider(context)
                isOppoDevice() -> OppoOaidProvider(context)
                // Coolpad is detected by an installed package rather than Build strings, which is
                // why this check needs the context.
                isCoolpadDevice(context) -> CoolpadOaidProvider(context)
                // BlackShark, OnePlus and ZTE share the MSA provider. Any other device falls back
                // to MSA only if the com.mdid.msa package is installed; otherwise provider is
                // null.
                isBlackSharkDevice() || isOnePlusDevice() || isZteDevice() -> MsaOaidProvider(
                    context
                )

                else -> if (isMsaAvailable(context)) MsaOaidProvider(context) else null
            }

            if (provider != null) {
                provider.fetch(scope, callback)
            } else {
                ASLogger.error("No suitable AdvertisingIdProvider found")
                callback.onAdvertisingIdAvailable(null, false)
            }

        } catch (e: NoClassDefFoundError) {
            // This catch must come before the Throwable catch, because NoClassDefFoundError is
            // itself a Throwable and would otherwise be swallowed by the generic handler.
            ASLogger.error("Required library class not found: ${e.message}. If targeting Huawei/Honor devices, ensure their dependencies are added. For Google Play Services, this may occur on Android < 8.0 with Play Services 18.x")
            callback.onAdvertisingIdAvailable(null, false)
        } catch (throwable: Throwable) {
            ASLogger.error("Error initializing or fetching from AdvertisingIdProvider: ${throwable.javaClass.simpleName} - ${throwable.message}")
            callback.onAdvertisingIdAvailable(null, false)
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as missing or outdated
     * services, or any exception returns false.
     */
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        return try {
            val availability = GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(context)
            availability == com.google.android.gms.common.ConnectionResult.SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    /**
     * These brand checks compare case-insensitively, so "HUAWEI" and "Huawei" both match. A device
     * matches if either its manufacturer or its brand matches.
     */
    fun isHuaweiDevice(): Boolean {
        return Build.MANUFACTURER.equals("huawei", true) || Build.BRAND.equals("huawei", true)
    }

    fun isHonorDevice(): Boolean {
        return Build.MANUFACTURER.equals("honor", true) || Build.BRAND.equals("honor", true)
    }

    /**
     * Redmi and Poco are matched only through the brand, not the manufacturer.
     */
    fun isXiaomiDevice(): Boolean {
        val brand = Build.BRAND
        return Build.MANUFACTURER.equals("xiaomi", true)
                || brand.equals("xiaomi", true)
                || brand.equals("redmi", true)
                || brand.equals("poco", true)
    }

    fun isSamsungDevice(): Boolean {
        return Build.MANUFACTURER.equals("samsung", true) || Build.BRAND.equals("samsung", true)
    }

    fun isVivoDevice(): Boolean {
        val brand = Build.BRAND
        return Build.MANUFACTURER.equals("vivo", true)
                || brand.equals("vivo", true)
                || brand.equals("iqoo", true)
    }

    /**
     * There is no direct branch for this in fetchId; it is reached only through isOppoDevice.
     */
    fun isRealmeDevice(): Boolean {
        return Build.MANUFACTURER.equals("realme", true) || Build.BRAND.equals("realme", true)
    }

    fun isOppoDevice(): Boolean {
        return Build.MANUFACTURER.equals("OPPO", true)
                || Build.BRAND.equals("OPPO", true)
                || isRealmeDevice()
    }

    fun isOplusDevice(): Boolean {
        return Build.MANUFACTURER.equals("OPLUS", true) || Build.BRAND.equals("OPLUS", true)
    }

    /**
     * A manufacturer or brand of "360" also counts as Qiku.
     */
    fun isQikuDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        return manufacturer.equals("qiku", true) || brand.equals("qiku", true)
                || manufacturer.equals("360", true) || brand.equals("360", true)
    }

    fun isNubiaDevice(): Boolean {
        return Build.MANUFACTURER.equals("nubia", true) || Build.BRAND.equals("nubia", true)
    }

    /**
     * Besides the manufacturer and brand, any Build.DISPLAY containing "flyme", in any case,
     * counts as Meizu.
     */
    fun isMeizuDevice(): Boolean {
        return Build.MANUFACTURER.equals("meizu", true) || Build.BRAND.equals("meizu", true)
                || Build.DISPLAY.contains("flyme", true)
    }

    fun isBlackSharkDevice(): Boolean {
        return Build.MANUFACTURER.equals("blackshark", true)
                || Build.BRAND.equals("blackshark", true)
    }

    fun isOnePlusDevice(): Boolean {
        return Build.MANUFACTURER.equals("oneplus", true) || Build.BRAND.equals("oneplus", true)
    }

    fun isLenovoDevice(): Boolean {
        val brand = Build.BRAND
        return Build.MANUFACTURER.equals("lenovo", true)
                || brand.equals("lenovo", true)
                || brand.equals("zuk", true)
    }

    fun isAsusDevice(): Boolean {
        return Build.MANUFACTURER.equals("asus", true) || Build.BRAND.equals("asus", true)
    }

    fun isZteDevice(): Boolean {
        return Build.MANUFACTURER.equals("zte", true) || Build.BRAND.equals("zte", true)
    }

    fun isMotorolaDevice(): Boolean {
        return Build.MANUFACTURER.equals("motorola", true) || Build.BRAND.equals("motorola", true)
    }

    /**
     * Any non-empty value of the freeme label property counts. Because getSystemProperty returns
     * "" on failure, a lookup failure counts as no match.
     */
    fun isFreemeDevice(): Boolean {
        return Build.MANUFACTURER.equals("freeme", true) ||
                getSystemProperty("ro.build.freeme.label").isNotEmpty()
    }

    /**
     * This matches only when the ODM manufacturer property equals "PRIZE", ignoring case.
     */
    fun isCooseaDevice(): Boolean {
        return getSystemProperty("ro.odm.manufacturer").equals("PRIZE", true)
    }

    /**
     * getPackageInfo throws when the package is absent, and that exception is caught here, so an
     * absent package yields false.
     */
    fun isCoolpadDevice(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.coolpad.deviceidsupport", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    fun isMsaAvailable(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.mdid.msa", 0) != null
        } catch (e: Exception) {
            false
        }
    }

    // Reads a system property through the hidden SystemProperties class; empty on failure
    fun getSystemProperty(key: String): String {
        return try {
            @SuppressLint("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            // Invokes the static get(key, default) with a null receiver. An unset key returns the
            // "" default, so callers cannot tell an unset property from a reflection failure.
            val method = c.getMethod("get", String::class.java, String::class.java)
            method.invoke(null, key, "") as String
        } catch (e: Exception) {
            ""
        }
    }
}
