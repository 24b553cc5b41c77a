package com.valneria.sdk.core.attribution

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Detects rightlink short links and rebuilds the long tracking URL behind them.
 * A short link has a single path segment matching the hash pattern; a URL
 * carrying pid together with a campaign-type parameter is never taken for a
 * short link.
 */
object ShortLinkDetector {
    private val HASH_REGEX = Regex("^s[0-9a-fA-F]{14}$")
    private fun queryNames(uri: URI): Set<String> {
        val query = uri.rawQuery ?: return emptySet()
        return query.split('&')
            .filter { it.isNotEmpty() }
            .map { queryName(it) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun queryName(param: String): String {
        // decoded name
        var name = param
        val i = name.indexOf('=')
        if (i >= 0) {
            name = name.substring(0, i)
        }
        return try {
            URLDecoder.decode(name, "UTF-8")
        } catch (e: Throwable) {
            name
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
            // space as %20, not +
            .replace("+", "%20")
    }

    /**
     * The hash a short-linked URL carries, or null when [url] is not a rightlink
     * ref-link. [isRightlinkHost] decides whether a host is a rightlink domain.
     */
    fun shortLinkHash(
        url: String,
        isRightlinkHost: (String) -> Boolean
    ): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (!isRightlinkHost(uri.host ?: return null)) {
            return null
        }
        val segments = (uri.path ?: "")
            .split('/')
            .filter { it.isNotEmpty() }
        if (segments.size != 1 || !HASH_REGEX.matches(segments[0])) {
            return null
        }
        val names = queryNames(uri)
        if (names.contains("pid") &&
            (names.contains("c") || names.contains("campaign"))
        ) {
            return null
        }
        return segments[0]
    }

    /**
     * Scheme + host + optional ":port", without any path.
     */
    fun baseUrl(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        val port = if (uri.port >= 0) ":" + uri.port else ""
        return scheme + "://" + host + port
    }

    /**
     * Rebuilds the long tracking URL for [templateId]: the original query first,
     * then [parameters] sorted by key, skipping any name the original already
     * carries. The fragment carries over.
     */
    fun reconstructLongUrl(
        originalUrl: String,
        templateId: Int,
        parameters: Map<String, String>
    ): String? {
        val uri = runCatching { URI(originalUrl) }.getOrNull() ?: return null
        val base = baseUrl(originalUrl) ?: return null
        val originalQuery = uri.rawQuery ?: ""
        val originalParamNames = queryNames(uri)
        val fillers = parameters.entries
            .filter { !originalParamNames.contains(it.key) }
            .sortedBy { it.key }
            .joinToString("&") { encode(it.key) + "=" + encode(it.value) }
        val query = listOf(originalQuery, fillers)
            .filter { it.isNotEmpty() }
            .joinToString("&")
        val fragment = uri.rawFragment?.let { "#" + it } ?: ""
        val querySuffix = if (query.isEmpty()) "" else "?$query"
        return "$base/$templateId$querySuffix$fragment"
    }
}
