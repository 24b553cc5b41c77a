/*
 * Unit tests for host classification and short-link handling, run without Robolectric.
 * BrandedHostMatcher.normalize cleans the branded list, classify matches a host exactly against
 * rightlink names and that list, and ShortLinkDetector uses the same host check to accept only one
 * s-plus-14-hex path segment. reconstructLongUrl turns a short link and its template id and
 * parameters into the long URL.
 */
package com.valneria.sdk.core.attribution

import com.valneria.sdk.core.attribution.BrandedHostMatcher.LinkHostClass.BRANDED
import com.valneria.sdk.core.attribution.BrandedHostMatcher.LinkHostClass.RIGHTLINK
import com.valneria.sdk.core.attribution.BrandedHostMatcher.LinkHostClass.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkRulesTest {
    /**
     * The input tests the cleanup: spaces and case are dropped, the trailing dot goes, and the
     * empty entry is removed.
     */
    private val branded = BrandedHostMatcher.normalize(listOf(" Go.Brand.COM. ", "localhost", ""))

    @Test fun hostsAreClassifiedByExactNameWithoutPort() {
        assertEquals(setOf("go.brand.com", "localhost"), branded)
        // rightlink.me and its subdomains are RIGHTLINK; a branded host matches only exactly; a
        // port, empty or null host is UNKNOWN.
        val cases = mapOf(
            "app.rightlink.me" to RIGHTLINK, "RightLink.me." to RIGHTLINK, "rightlink.me.evil.com" to UNKNOWN,
            "xrightlink.me" to UNKNOWN, "GO.brand.com" to BRANDED, "sub.go.brand.com" to UNKNOWN,
            "localhost:8080" to UNKNOWN, "" to UNKNOWN, null to UNKNOWN
        )
        cases.forEach { (host, cls) -> assertEquals(host, cls, BrandedHostMatcher.classify(host, branded)) }
    }

    @Test fun shortLinksAreOneSHashSegmentOnAKnownHostWithoutPidAndCampaign() {
        // The predicate passed in decides which hosts count as known for short links.
        fun hash(url: String) = ShortLinkDetector.shortLinkHash(url) { BrandedHostMatcher.isRightlinkHost(it, branded) }
        // A pid without a campaign is still a short link, and the hash keeps its case.
        assertEquals("s0123456789abCD", hash("https://go.rightlink.me/s0123456789abCD?pid=x&sub1=y"))
        // A port in the URL and a trailing slash are accepted, since the host is read without the
        // port.
        assertEquals("s0123456789abcd", hash("http://localhost:8080/s0123456789abcd/"))
        listOf(
            "https://go.rightlink.me/s0123456789abc", // 13 hex
            "https://go.rightlink.me/s0123456789abcde", // 15 hex
            "https://go.rightlink.me/s0123456789abcg",
            "https://go.rightlink.me/x/s0123456789abcd",
            "https://go.rightlink.me/42",
            "https://go.rightlink.me/s0123456789abcd?pid=x&c=y",
            "https://go.rightlink.me/s0123456789abcd?campaign=y&pid=x",
            "https://other.example/s0123456789abcd"
        ).forEach { assertEquals(it, null, hash(it)) }
    }

    @Test fun longLinkKeepsTheOriginalQueryThenSortedNewParameters() {
        assertEquals(
            "http://localhost:8080/42?sub1=x&a=1%202&pid=p#frag",
            ShortLinkDetector.reconstructLongUrl(
                "http://localhost:8080/s0123456789abcd?sub1=x#frag", 42, mapOf("pid" to "p", "sub1" to "no", "a" to "1 2")
            )
        )
        // With no query and no parameters, only the path is replaced by the template id.
        assertEquals("https://go.rightlink.me/7", ShortLinkDetector.reconstructLongUrl("https://go.rightlink.me/sabc", 7, emptyMap()))
    }
}
