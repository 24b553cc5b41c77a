package com.valneria.sdk.core.deeplink

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import kotlin.math.abs

/**
 * A stored deferred-deep-link record.
 *
 * @param uri         raw deep-link URL; null when none was resolved.
 * @param expiresInSec TTL from the original resolve; null = never expires.
 * @param fetchedElapsedMs/fetchedWallMs elapsed-realtime and wall-clock instants of the fetch, used to gauge age ([isFresh]).
 * @param bootCount   Settings.Global boot_count when captured, to tell a same-boot age
 *                    (elapsed delta) from a different-boot one (wall-clock delta).
 */
data class StoredDeepLink(
    @SerializedName("v") val version: Int = CURRENT_VERSION,
    @SerializedName("uri") val uri: String? = null,
    @SerializedName("sub1") val sub1: String? = null,
    @SerializedName("sub2") val sub2: String? = null,
    @SerializedName("sub3") val sub3: String? = null,
    @SerializedName("sub4") val sub4: String? = null,
    @SerializedName("sub5") val sub5: String? = null,
    @SerializedName("found") val found: Boolean = false,
    @SerializedName("expires_in") val expiresInSec: Long? = null,
    @SerializedName("fetched_elapsed_ms") val fetchedElapsedMs: Long = 0L,
    @SerializedName("fetched_wall_ms") val fetchedWallMs: Long = 0L,
    @SerializedName("boot_count") val bootCount: Int? = null
) {
    /** Age within TTL? A null TTL never expires. */
    fun isFresh(nowElapsedMs: Long, nowWallMs: Long, nowBootCount: Int? = null): Boolean {
        val ttl = expiresInSec ?: return true
        val sameBoot = if (bootCount != null && nowBootCount != null) {
            // A matching boot_count alone decides, even if the wall clock was changed since the
            // fetch.
            bootCount == nowBootCount
        } else {
            // Unknown boot_count: if elapsed and wall clocks advanced by about the same amount since the
            // fetch, no reboot intervened and the elapsed clock is used.
            abs((nowWallMs - nowElapsedMs) - (fetchedWallMs - fetchedElapsedMs)) <= SAME_BOOT_TOLERANCE_MS
        }
        // Within one boot the elapsed delta ignores wall-clock changes. Elapsed time restarts at
        // reboot, so a different boot falls back to the wall-clock delta.
        val ageMs = if (sameBoot) (nowElapsedMs - fetchedElapsedMs) else (nowWallMs - fetchedWallMs)
        // A non-positive age (clock moved backward) counts as fresh.
        if (ageMs <= 0) return true
        // Clamp instead of multiplying, because ttl * 1000 overflows Long above Long.MAX_VALUE /
        // 1000. For example, 3600 s gives 3,600,000 ms.
        val ttlMs = if (ttl > Long.MAX_VALUE / Constants.ONE_SECOND) Long.MAX_VALUE else ttl * Constants.ONE_SECOND
        return ageMs <= ttlMs
    }

    fun toResult(): DeepLinkResult {
        // A blank string is treated as no target, giving a null URI and empty params.
        val uriStr = uri?.takeIf { it.isNotBlank() }
        val parsed = uriStr?.let(Uri::parse)
        return DeepLinkResult(
            uri = parsed,
            queryParams = queryParamsOf(parsed),
            isDeferred = true,
            status = if (found) DeepLinkStatus.FOUND else DeepLinkStatus.NOT_FOUND,
            sub1 = sub1, sub2 = sub2, sub3 = sub3, sub4 = sub4, sub5 = sub5
        )
    }

    fun toJson(): String = gson.toJson(this)

    companion object {
        const val CURRENT_VERSION = 1

        // Allowed difference between the wall-minus-elapsed offsets to still treat two instants as the same boot.
        private const val SAME_BOOT_TOLERANCE_MS = 120_000L

        /** Settings.Global boot_count; null below API 24 or when it can't be read. */
        fun bootCount(context: Context): Int? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
            return runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }.getOrNull()
        }

        /** Query parameters of a hierarchical URI, missing values as empty strings; empty on failure. */
        fun queryParamsOf(uri: Uri?): Map<String, String> {
            val link = uri ?: return emptyMap()
            // getQueryParameter and queryParameterNames throw on opaque URIs such as mailto:, so
            // these return an empty map.
            if (link.isOpaque) return emptyMap()
            return runCatching {
                // For a repeated name, only the first value is kept.
                link.queryParameterNames.associateWith { link.getQueryParameter(it).orEmpty() }
            }.getOrDefault(emptyMap())
        }

        private val gson = Gson()

        /** Parses a stored document; null when absent, corrupt, or a schema this build doesn't know (discard). */
        fun fromJson(raw: String?): StoredDeepLink? {
            if (raw.isNullOrBlank()) return null
            return try {
                // Arrays or primitives throw here and are discarded by the catch below.
                val root = JsonParser.parseString(raw).asJsonObject
                val version = root.get("v")?.asInt
                // A missing "v" gives null, which fails this check, so the record is discarded
                // rather than mapped with defaults.
                if (version != CURRENT_VERSION) return null
                gson.fromJson(root, StoredDeepLink::class.java)
            } catch (e: Exception) {
                ASLogger.debug("Stored deep link unreadable, discarding: ${e.message}")
                null
            }
        }
    }
}
