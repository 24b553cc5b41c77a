package com.valneria.sdk.core.network

import com.valneria.sdk.utils.ASLogger
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Optional JSON envelope on event responses.
 *
 * An empty / whitespace body or unparseable JSON yields **null** (no overrides — defaults apply).
 * A valid JSON object yields an envelope; partial fields are allowed.
 */
data class EventResponseEnvelope(
    val retryInMs: Long? = null,
    val optOut: Boolean = false,
) {
    companion object {
        /**
         * Returns null for a blank body, invalid JSON, or a top-level array or primitive. A valid
         * object with no known fields still yields defaults (retry null, optOut false).
         */
        fun parse(body: String?): EventResponseEnvelope? {
            if (body.isNullOrBlank()) return null
            val element: JsonElement = try {
                JsonParser.parseString(body)
            } catch (_: Exception) {
                return null
            }
            if (!element.isJsonObject) return null
            val obj = element.asJsonObject

            // Each field is read in its own try, so a malformed retry_in_ms does not discard a
            // valid opt_out. A non-numeric value gives null.
            val retry = try {
                obj.get("retry_in_ms")?.takeIf { it.isJsonPrimitive }?.asLong
            } catch (_: Exception) {
                null
            }

            // A missing, non-primitive or unreadable opt_out counts as false.
            val optOut = try {
                obj.get("opt_out")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            } catch (_: Exception) {
                false
            }

            // `control` directives are only logged; they are otherwise ignored.
            obj.get("control")?.takeIf { it.isJsonObject }?.also { control ->
                ASLogger.debug("Envelope control directives (ignored): $control")
            }

            return EventResponseEnvelope(retryInMs = retry, optOut = optOut)
        }
    }
}
