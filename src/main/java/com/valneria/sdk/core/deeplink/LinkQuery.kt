package com.valneria.sdk.core.deeplink

import android.net.Uri
import com.valneria.sdk.utils.Constants
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Reads the query parameters of a link. */
internal object LinkQuery {

    /**
     * The decoded query parameters of [uri], or an empty map for a null or opaque link,
     * or one whose query is missing, empty or unreadable.
     */
    fun parameters(uri: Uri?): Map<String, String> =
        if (uri == null || uri.isOpaque) emptyMap()
        else runCatching { uri.encodedQuery }.getOrNull()?.takeIf { it.isNotEmpty() }?.let(::parseQuery).orEmpty()

    /** Decodes a `key=value` query in document order; the first occurrence of a key wins. */
    internal fun parseQuery(query: String): Map<String, String> {
        // LinkedHashMap keeps keys in the order they appear in the query.
        val map = LinkedHashMap<String, String>()
        query.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val separator = pair.indexOf('=')
            // A pair with no '=' becomes a key with an empty value. For example, "a&b=1" gives
            // {a="", b="1"}.
            val key = decodeComponent(if (separator >= 0) pair.substring(0, separator) else pair)
            // The duplicate check uses the decoded key, so "a=1&%61=2" keeps a=1. Pairs whose key
            // decodes to empty, such as "=x", are dropped.
            if (key.isEmpty() || map.containsKey(key)) return@forEach
            // Only the first '=' splits the pair, so "a=b=c" maps a to "b=c".
            map[key] = decodeComponent(if (separator >= 0) pair.substring(separator + 1) else "")
        }
        return map
    }

    /**
     * Form decoding: `+` is a space, and percent sequences decode as UTF-8.
     *
     * A component whose percent sequences cannot be decoded is returned with only the
     * `+` replaced, rather than throwing.
     */
    private fun decodeComponent(component: String): String {
        // '+' is replaced before percent decoding, so "%2B" still decodes to a literal '+'.
        val plussed = component.replace('+', ' ')
        return percentDecode(plussed) ?: plussed
    }

    /**
     * Decodes the `%` escapes of [component], or returns null when any is malformed.
     */
    private fun percentDecode(component: String): String? {
        if ('%' !in component) return component

        // Work on bytes so that escaped bytes combine with literal characters into one UTF-8
        // sequence. For example, "%C3%A9" decodes to "é".
        val bytes = component.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(bytes.size)
        var i = 0
        while (i < bytes.size) {
            if (bytes[i] != PERCENT) {
                out.write(bytes[i].toInt())
                i++
                continue
            }
            // A '%' needs two following bytes, so a trailing "%" or "%4" makes the whole component
            // malformed.
            if (i + 2 >= bytes.size) return null
            val hi = hexDigit(bytes[i + 1])
            val lo = hexDigit(bytes[i + 2])
            if (hi < 0 || lo < 0) return null
            // For example, "%41" gives hi 4 and lo 1, which is byte 0x41.
            out.write((hi shl 4) or lo)
            i += 3
        }
        // Bytes that are not valid UTF-8, such as a lone "%FF", yield null.
        return out.toByteArray().strictUtf8()
    }

    /**
     * Strict UTF-8, so malformed or unmappable input is rejected (null) rather than
     * substituted with U+FFFD.
     */
    private fun ByteArray.strictUtf8(): String? = runCatching {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    }.getOrNull()

    /** The value of the ASCII hex digit [hex], or `-1`. */
    private fun hexDigit(hex: Byte): Int {
        // Non-ASCII bytes are negative and fall outside every range here, so they give -1.
        val c = hex.toInt().toChar()
        return when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }
    }

    private const val PERCENT: Byte = 37

    /**
     * [rawURL] when it is not blank and at most 2048 bytes in UTF-8, otherwise null.
     */
    fun forwardableRawURL(rawURL: String?): String? = rawURL
        ?.takeUnless { it.isBlank() }
        ?.takeIf { it.toByteArray(Charsets.UTF_8).size <= Constants.MAX_FORWARDED_URL_BYTES }

    /** The string form of [uri], under the same rules as the [String] overload. */
    fun forwardableRawURL(uri: Uri?): String? = forwardableRawURL(uri?.toString())
}
