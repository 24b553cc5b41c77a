package com.valneria.sdk.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.edit
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared utility functions used across the SDK.
 */
object Util {

    /**
     * Caches whether the current process is the application's main process.
     * Computed at most once per process lifetime.
     */
    @Volatile
    private var mainProcess: Boolean? = null

    /**
     * The name of the current OS process.
     *
     * Tries `Application.getProcessName()` (API 28+), then `/proc/self/cmdline`, then the
     * running app processes reported by [ActivityManager]; returns `null` if none of them works.
     */
    private fun currentProcessName(context: Context): String? {
        // Primary: getProcessName() (API 28+). On older devices it is absent, so we fall
        // through to the /proc/self/cmdline approach below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val procName = runCatching { android.app.Application.getProcessName() }.getOrNull()
            if (procName != null) return procName
        }
        // If /proc/self/cmdline cannot be read, `runCatching` falls through to the next approach.
        val fromCmdline = runCatching {
            // cmdline holds NUL-separated arguments, often with trailing NULs, so the name is the
            // text before the first NUL. Blank becomes null so the next approach runs.
            File("/proc/self/cmdline").readText().substringBefore('\u0000').trim().ifBlank { null }
        }.getOrNull()
        if (fromCmdline != null) return fromCmdline

        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val myPid = android.os.Process.myPid()
            // runningAppProcesses can be null or omit this pid; either case yields null.
            am?.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName
        }.getOrNull()
    }

    /**
     * Formats [format] using [args]; returns it unchanged when none are given.
     */
    fun formatString(
        format: String,
        vararg args: Any,
    ): String {
        // With no args the text is returned as-is, so a literal '%' needs no escaping here. Once
        // args are given it must be written as '%%'.
        if (args.isEmpty()) return format
        // Locale.US keeps number output independent of the device locale, e.g. "%.2f" of 1.5 gives
        // "1.50" rather than "1,50".
        return format.format(Locale.US, *args)
    }

    /**
     * Checks whether [permission] is granted, returning `false` if the
     * check itself throws.
     */
    fun checkPermission(context: Context, permission: String): Boolean {
        val permissionResult = try {
            // During an incoming IPC call this also checks the calling process; otherwise it
            // checks only this app.
            context.checkCallingOrSelfPermission(permission)
        } catch (e: Exception) {
            ASLogger.debug("Unable to check permission '%s' with message (%s)", permission, e.message.toString())
            // This return exits the whole function, not just the try expression.
            return false
        }
        return permissionResult == PackageManager.PERMISSION_GRANTED
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network or no capabilities, the result is false.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            // This reports that the network claims Internet access, not that connectivity was
            // validated.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }

    /** The current SDK version string. */
    val sdkVersion: String
        get() = "v3.1.0"

    /**
     * Returns whether this code is running in the application's main process
     * (the one identified as the application's package name).
     */
    fun isMainProcess(context: Context): Boolean {
        // Only a determined answer is cached, so after the first success this skips every lookup
        // for the life of the process.
        mainProcess?.let { return it }
        // If no process name can be found, assume the main process, but leave the cache unset so a
        // later call tries again.
        val processName = currentProcessName(context) ?: return true
        // applicationInfo.processName reflects any android:process override; a blank value or a
        // throw falls back to the package name.
        val mainProcessName = runCatching { context.applicationInfo.processName }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: context.packageName
        return (processName == mainProcessName).also { mainProcess = it }
    }

    /**
     * Whether [rawAdId] actually carries an advertising ID: it is neither null, blank nor the
     * all-zero sentinel.
     */
    fun carriesAdId(rawAdId: String?): Boolean =
        !rawAdId.isNullOrBlank() && rawAdId != "00000000-0000-0000-0000-000000000000"

    /**
     * Retrieves the Advertising ID (AAID/GAID) from shared preferences.
     * Defaults to `"00000000-0000-0000-0000-000000000000"` if unavailable.
     */
    fun getGoogleAdId(context: Context): String =
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .getString("aaid", "00000000-0000-0000-0000-000000000000") ?: "00000000-0000-0000-0000-000000000000"

    /**
     * The device's advertising ID, or `null` whenever there is no usable ID
     * (all-zero sentinel, or blank).
     */
    fun getUsableGoogleAdId(context: Context): String? =
        getGoogleAdId(context).takeIf { carriesAdId(it) }

    /**
     * Like [getUsableGoogleAdId] for the OAID.
     */
    fun getUsableOaid(context: Context): String? =
        getOaid(context)?.takeIf { carriesAdId(it) }

    /**
     * Stores the Android Advertising ID (AAID/GAID) in shared preferences.
     */
    fun setGoogleAdId(context: Context, aaid: String?) {
        // Passing null removes the key, so getGoogleAdId returns its default afterwards.
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .edit { putString("aaid", aaid) }
        ASLogger.debug("AAID set to: $aaid")
    }

    /**
     * Returns the ValneRia deviceId (a random UUID the SDK generates and persists itself) from
     * SharedPreferences, generating one on first call.
     */
    @Synchronized
    fun getOrCreateUUID(context: Context): String {
        val prefs = context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
        prefs.getString("valneria_device_id", null)?.let { return it }
        val id = java.util.UUID.randomUUID().toString()
        // edit { } applies asynchronously; the id is visible in memory at once, but the disk write
        // happens later.
        prefs.edit { putString("valneria_device_id", id) }
        return id
    }

    /**
     * Stores the Customer User ID (CUID) in shared preferences.
     */
    fun setCustomerUserId(context: Context, cuid: String) {
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .edit { putString("customer_user_id", cuid) }
        ASLogger.debug("CUID set to: $cuid")
    }

    /**
     * Returns the Customer User ID (CUID) from SharedPreferences (may be `null`).
     */
    fun getCustomerUserId(context: Context): String? =
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .getString("customer_user_id", null)

    /**
     * Stores the OAID in shared preferences.
     */
    fun setOaid(context: Context, oaid: String?) {
        // Passing null removes the key, so getOaid returns null afterwards.
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .edit { putString("oaid", oaid) }
        ASLogger.debug("OAID set to: $oaid")
    }

    /** Returns the stored OAID or `null`. */
    fun getOaid(context: Context): String? =
        context.getSharedPreferences("valneria_prefs", Context.MODE_PRIVATE)
            .getString("oaid", null)

    /**
     * Returns the current time as an integer Unix timestamp in seconds.
     */
    fun calculateCurrentTimestamp(): Long = System.currentTimeMillis() / Constants.ONE_SECOND

    /**
     * Maps an internal SDK parameter name to its wire field name.
     *
     * Some fields lose their `as_` prefix; everything else passes through unchanged.
     * For example:
     *  - `as_siteid` → `site_id` (underscore, no `as_`)
     *  - `as_inactivity_window` → `inactivity_window`
     *  - `as_reengagement_window` → `reengagement_window`
     *  - `as_click_lookback` → `click_lookback`
     *  - `as_viewthrough_lookback` → `viewthrough_lookback`
     *  - `as_adset_id` → `adset_id`
     *  - `as_c_id` → `campaign_id`
     *  - `c` → `campaign`
     *  - `as_sub1` → `sub1`
     */
    fun toSdkFieldName(name: String): String {
        // Exact, case-sensitive match; unknown names pass through. Both "as_reengagement_window"
        // and "as_reengagement" map to "reengagement_window".
        return when (name) {
                "as_siteid" -> "site_id"
                "as_adset_id" -> "adset_id"
                "as_adset" -> "adset"
                "c" -> "campaign"
                "as_click_lookback" -> "click_lookback"
                "as_viewthrough_lookback" -> "viewthrough_lookback"
                "as_reengagement_window" -> "reengagement_window"
                "as_inactivity_window" -> "inactivity_window"
                "as_reengagement" -> "reengagement_window"
                "as_c_id" -> "campaign_id"
                "as_sub1" -> "sub1"
                "as_sub2" -> "sub2"
                "as_sub3" -> "sub3"
                "as_sub4" -> "sub4"
                "as_sub5" -> "sub5"
                else -> name
            }
    }

    /**
     * Runs [block] on the main (UI) dispatcher, so callers do not need to
     * import [Dispatchers] and a [CoroutineScope] everywhere. A throwing [block] is logged and
     * swallowed — except cancellation, which is re-thrown so a cancelled caller still cancels.
     */
    fun runOnMain(block: suspend () -> Unit) {
        // Each call makes a new scope. The job is neither returned nor tied to a lifecycle, so
        // callers cannot cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                block()
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Rethrowing lets the coroutine finish as cancelled instead of logging
                // cancellation as a failure.
                throw ce
            } catch (ve: VirtualMachineError) {
                // Errors such as OutOfMemoryError propagate rather than being logged and
                // swallowed.
                throw ve
            } catch (t: Throwable) {
                ASLogger.warnInProduction("Main-thread callback threw: $t")
            }
        }
    }
}
