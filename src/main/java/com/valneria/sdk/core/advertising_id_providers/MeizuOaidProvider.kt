/*
 * Reads the Meizu OAID from a content provider. isSupported checks only that a provider with the
 * openidsdk authority resolves. fetch runs its query directly on the calling thread, with no
 * coroutine, and reads the value column of the first row. Any failure, including a missing row or
 * column, becomes exactly one error callback. The cursor is closed on every path.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

/**
 * OAID provider for Meizu devices using OpenID SDK.
 *
 */
internal class MeizuOaidProvider(private val context: Context) : AdvertisingIdProvider {

    override fun isSupported(): Boolean {
        return try {
            // resolveContentProvider returns null when no provider has that authority.
            context.packageManager.resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null
        } catch (e: Exception) {
            ASLogger.error("Meizu OAID provider not supported", e)
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        val uri = Uri.parse("content://com.meizu.flyme.OpenID/")

        var cursor: Cursor? = null
        try {
            // The arguments are all columns, no selection clause, "oaid" as the only selection
            // argument, and default sort order.
            cursor = context.contentResolver.query(
                uri,
                null,
                null,
                arrayOf("oaid"),
                null
            )

            if (cursor != null && cursor.moveToFirst()) {
                // If the column is missing, this throws IllegalArgumentException, which the catch
                // below reports as an error.
                val columnIndex = cursor.getColumnIndexOrThrow("value")
                val oaid = cursor.getString(columnIndex)
                // An empty or null value is an error here, not a success with a null ID.
                if (oaid.isNullOrEmpty()) {
                    callback.onAdvertisingIdError(OAIDException("OAID is empty"))
                    // Returning from inside try still runs finally, so the cursor is closed.
                    return
                }
                ASLogger.debug("Meizu OAID: $oaid")
                callback.onAdvertisingIdAvailable(oaid, false)
            } else {
                // Thrown inside try, so it reaches the same catch and produces a single error
                // callback.
                throw OAIDException("Failed to query Meizu OAID")
            }
        } catch (e: Exception) {
            ASLogger.error("Meizu OAID fetch error", e)
            callback.onAdvertisingIdError(e)
        } finally {
            cursor?.close()
        }
    }
}
