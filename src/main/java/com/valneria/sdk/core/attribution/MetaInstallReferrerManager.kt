package com.valneria.sdk.core.attribution

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cross-app Meta Install Referrer reader.
 *
 * When Facebook, Instagram, or Facebook Lite is installed on the device and the
 * calling app exposes a Facebook App ID (in
 * `<meta-data android:name="com.facebook.sdk.ApplicationId" android:value="..."/>`
 * or passed explicitly), this reader queries the Meta-hosted
 * `InstallReferrerProvider` for attribution signals.
 *
 * The asynchronous read is bounded to 2000 ms.
 */
internal object MetaInstallReferrerManager {

    private const val FACEBOOK_AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider"
    private const val INSTAGRAM_AUTHORITY = "com.instagram.contentprovider.InstallReferrerProvider"
    private const val FB_LITE_AUTHORITY = "com.facebook.lite.provider.InstallReferrerProvider"

    private const val COLUMN_INSTALL_REFERRER = "install_referrer"
    private const val COLUMN_ACTUAL_TIMESTAMP = "actual_timestamp"
    private const val COLUMN_IS_CT = "is_ct"

    const val SOURCE_FACEBOOK = "fb"
    const val SOURCE_INSTAGRAM = "ig"
    const val SOURCE_FB_LITE = "fb_lite"

    private const val FB_APP_ID_META_DATA_KEY = "com.facebook.sdk.ApplicationId"

    /** Provider authority + the package that is expected to serve it. */
    data class ProviderSpec(val authority: String, val expectedPackage: String, val source: String)

    private val PROVIDERS = listOf(
        ProviderSpec(FACEBOOK_AUTHORITY, "com.facebook.katana", SOURCE_FACEBOOK),
        ProviderSpec(INSTAGRAM_AUTHORITY, "com.instagram.android", SOURCE_INSTAGRAM),
        ProviderSpec(FB_LITE_AUTHORITY, "com.facebook.lite", SOURCE_FB_LITE),
    )

    /**
     * Reads the Meta Install Referrer of the first installed Meta app
     * (Facebook, Instagram, Facebook Lite) bound to this publisher’s Facebook
     * App ID. Returns `null` if no Meta app is installed, the SDK has no FB app
     * id, the read times out, or the provider is unreachable.
     *
     * The blocking provider query runs on [Dispatchers.IO] so the caller
     * is never blocked. The work runs in [scope] so a caller cancellation
     * propagates.
     */
    suspend fun read(
        context: Context,
        explicitAppId: String?,
        scope: CoroutineScope,
    ): MetaInstallReferrerDetails? {
        val signal = CancellationSignal()
        val deferred: Deferred<MetaInstallReferrerDetails?> = scope.async(Dispatchers.IO) {
            // App id resolution also runs on Dispatchers.IO, so the manifest lookup counts against
            // the same 2000 ms budget.
            readSync(context, resolveFbAppId(context, explicitAppId), signal)
        }
        var result: MetaInstallReferrerDetails? = null
        /**
         * The result is captured in a var because a null from await() means "no referrer", while a
         * null from withTimeoutOrNull means the 2000 ms budget ran out.
         */
        val finished = withTimeoutOrNull(Constants.META_REFERRER_READ_TIMEOUT_MS) {
            result = deferred.await()
        }
        if (finished == null) {
            // Withdraw the in-flight provider query so it stops consuming resources.
            runCatching { signal.cancel() }
            ASLogger.debug("Meta Install Referrer read timed out after 2000 ms — proceeding without it")
        }
        return result
    }

    /**
     * Synchronous twin of [read] — performs the provider query directly with
     * no timeout/scope wrapping. The [CancellationSignal] is forwarded to
     * the provider so a caller that has its own timeout can cancel an
     * in-flight query.
     */
    internal fun readSync(
        context: Context,
        fbAppId: String?,
        cancellationSignal: CancellationSignal? = null,
    ): MetaInstallReferrerDetails? {
        // The blank id check comes before any PackageManager lookup, so a missing id costs no
        // provider resolution.
        if (fbAppId.isNullOrBlank()) {
            ASLogger.debug(
                "Meta Install Referrer skipped: no FB app id (setMetaAppId or manifest meta-data)",
            )
            return null
        }
        // List order sets priority: Facebook, then Instagram, then Facebook Lite. Only the first
        // provider owned by its expected package is queried, and the others are never tried, even
        // if it returns nothing.
        val provider = PROVIDERS.firstOrNull { resolveContentProvider(context, it.authority, it.expectedPackage) }
        if (provider == null) {
            ASLogger.debug("Meta Install Referrer skipped: no Meta provider installed")
            return null
        }

        var cursor: Cursor? = null
        return try {
            val uri = Uri.parse("content://${provider.authority}/$fbAppId")
            val projection = arrayOf(COLUMN_INSTALL_REFERRER, COLUMN_ACTUAL_TIMESTAMP, COLUMN_IS_CT)
            cursor = context.contentResolver.query(uri, projection, null, null, null, cancellationSignal)
            // moveToFirst is false for zero rows. Only the first row is ever read.
            if (cursor == null || !cursor.moveToFirst()) {
                ASLogger.debug("Meta Install Referrer: empty response from ${provider.source} for FB app id [$fbAppId]")
                return null
            }
            val referrerIdx = cursor.getColumnIndex(COLUMN_INSTALL_REFERRER)
            val timestampIdx = cursor.getColumnIndex(COLUMN_ACTUAL_TIMESTAMP)
            val isCtIdx = cursor.getColumnIndex(COLUMN_IS_CT)
            // getColumnIndex returns -1 for an absent column. Any one missing column discards the
            // whole row.
            if (referrerIdx < 0 || timestampIdx < 0 || isCtIdx < 0) {
                ASLogger.debug("Meta Install Referrer: missing columns in ${provider.source} response")
                return null
            }
            val referrer = cursor.getString(referrerIdx)
            if (referrer.isNullOrEmpty()) {
                ASLogger.debug("Meta Install Referrer: empty referrer from ${provider.source}")
                return null
            }
            val actualTimestampSec = cursor.getLong(timestampIdx)
            // Any value other than 1 counts as false.
            val isCt = cursor.getInt(isCtIdx) == 1
            ASLogger.debug(
                "Meta Install Referrer read: source=${provider.source} isCt=$isCt actualTimestampSec=$actualTimestampSec",
            )
            MetaInstallReferrerDetails(
                installReferrer = referrer,
                actualTimestampSec = actualTimestampSec,
                isCt = isCt,
                source = provider.source,
            )
        } catch (e: Exception) {
            ASLogger.debug("Meta Install Referrer read failed: ${e.message}")
            null
        } finally {
            // This also runs for the early returns inside try, so every opened cursor is closed.
            cursor?.close()
        }
    }

    /**
     * Resolves the FB app id to use for the provider query. An explicit value
     * takes precedence; otherwise falls back to the publisher app’s
     * `com.facebook.sdk.ApplicationId` meta-data (read at runtime via
     * `PackageManager.getApplicationInfo`).
     * Returns `null` when neither source produces an id.
     */
    internal fun resolveFbAppId(context: Context, explicitAppId: String?): String? {
        // A non-blank explicit id wins over the manifest. A blank or null explicit id falls
        // through to meta-data.
        explicitAppId.normalizeAppId()?.let { return it }
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // A digit-only android:value is stored as a number, so it arrives as Int or Long and
            // skips trimming and prefix stripping. Any other type yields null.
            when (val raw = info.metaData?.get(FB_APP_ID_META_DATA_KEY)) {
                is String -> raw.normalizeAppId()
                is Int -> raw.toString()
                is Long -> raw.toString()
                else -> null
            }
        } catch (e: Exception) {
            ASLogger.debug("Meta Install Referrer: failed to read FB app id meta-data: ${e.message}")
            null
        }
    }

    /**
     * Normalises an FB app id: trims whitespace and strips the `fb` prefix when
     * it is followed only by digits (`fb123456` → `123456`).
     * Returns `null` for blank/null input.
     */
    private fun String?.normalizeAppId(): String? {
        val trimmed = this?.trim() ?: return null
        // "fb123456" becomes "123456", and " fb12 " becomes "12". "fb" and "fbabc" are kept as-is;
        // the length check stops the empty suffix from passing the digit test.
        val candidate = if (trimmed.startsWith("fb") && trimmed.length > 2 &&
            trimmed.drop(2).all { it.isDigit() }
        ) trimmed.drop(2) else trimmed
        return candidate.ifBlank { null }
    }

    /**
     * Returns `true` when [authority] resolves to a provider owned by
     * [expectedPackage], so a provider from another package on a Meta
     * authority is not misread.
     */
    private fun resolveContentProvider(
        context: Context,
        authority: String,
        expectedPackage: String,
    ): Boolean {
        return try {
            // A null result means no package registers this authority, so the app is treated as
            // not installed.
            val info = context.packageManager.resolveContentProvider(authority, 0) ?: return false
            if (info.packageName == expectedPackage) {
                true
            } else {
                ASLogger.debug(
                    "Meta Install Referrer: authority $authority served by ${info.packageName}, expected $expectedPackage — ignoring",
                )
                false
            }
        } catch (_: Exception) {
            false
        }
    }
}
