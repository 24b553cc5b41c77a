package com.valneria.sdk.core.push

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URI
import java.net.URLDecoder

/**
 * Finds a RightLink URL inside a push `data` map.
 *
 * Each configured key path (e.g. `["as_push_link"]`, `["push", "url"]`) is walked
 * through the payload, where every step may resolve to:
 *
 *  - a direct value:                `data["as_push_link"]`
 *  - a JSON object stored under it:  `data["push"]` is `{"link": "..."}` then `push.link`
 *  - or a JSON-object string:        `data["wrapper"]` is `"{\"link\":\"...\"}"` then `wrapper.link`
 *
 * Pure JVM (uses Gson), unit-testable without Android.
 */
internal object PushPayloadLinkExtractor {

    /**
     * Decode percent-encoded bytes as a query/form component (`+` ⇒ space); the
     * input is returned unchanged when it cannot be decoded.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    /** Walk a key [path] through the payload map + any embedded JSON objects or JSON object strings. */
    private fun valueAt(payload: Map<*, *>, path: List<String>): Any? {
        var current: Any? = payload
        for (key in path) {
            // Any missing key or non-container step ends the walk with null.
            current = childOf(current, key) ?: return null
        }
        return current
    }

    private fun childOf(node: Any?, key: String): Any? = when (node) {
        is Map<*, *> -> node[key]
        // Gson object node
        is JsonObject -> node[key]?.let(::unwrap)
        // A string here may itself be a JSON object (e.g. data["wrapper"] = "{…}")
        is String -> parseJsonObject(node)?.get(key)?.let(::unwrap)
        else -> null
    }

    /**
     * Numbers, booleans, arrays and JSON null stop the walk. Only strings and objects can continue
     * it.
     */
    private fun unwrap(element: JsonElement): Any? = when {
        element.isJsonObject -> element.asJsonObject
        element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
        else -> null
    }

    private fun parseJsonObject(value: String): JsonObject? =
        runCatching { JsonParser.parseString(value) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject

    /** First path whose resolved value is a string with a parseable host. */
    fun extractLink(payload: Map<*, *>, paths: List<List<String>>): String? {
        for (path in paths) {
            // A path ending on a map or JSON object is not a link and is skipped.
            val value = valueAt(payload, path) as? String ?: continue
            // Values without a host, such as "/s/abc" or a plain word, are skipped and the next
            // path is tried.
            if (hostOf(value) != null) return value
        }
        return null
    }

    /** Host of a URL or scheme-less `//host/path`, or null when not parseable. */
    fun hostOf(url: String): String? =
        runCatching { URI(url).host }.getOrNull()

    /** Strict long RightLink form: `pid` plus `c`/`campaign` query parameters present. */
    fun hasRequiredAttributionParams(url: String): Boolean {
        val params = parseQueryParams(url)
        // Only presence is checked; empty values such as "pid=&c=" pass.
        return params.containsKey("pid") && (params.containsKey("c") || params.containsKey("campaign"))
    }

    /**
     * All query parameters of a URL; the first occurrence of a key wins. Keys and
     * values are percent-decoded once, `+` as space.
     */
    fun parseQueryParams(url: String): Map<String, String> {
        // rawQuery is still percent-encoded, so splitting happens before decoding. With "a=x%26y"
        // the encoded ampersand stays inside the value, giving a = "x&y".
        val query = runCatching { URI(url).rawQuery }.getOrNull() ?: return emptyMap()
        val params = mutableMapOf<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val rawKey = if (eq >= 0) pair.substring(0, eq) else pair
            // A key without '=' maps to "". For example, "?pid&c=1" counts as having pid.
            val rawValue = if (eq >= 0) pair.substring(eq + 1) else ""
            if (rawKey.isEmpty()) continue
            val key = decode(rawKey)
            // Keys are compared after decoding, so "p%69d" and a later "pid" collide and the first
            // one wins.
            if (key in params) continue
            params[key] = decode(rawValue)
        }
        return params
    }
}
