/*
 * Tests PushNotificationHandler: finding a link under registered payload paths, accepting only
 * RightLink links with attribution parameters or short links, dropping repeats, and the pending
 * push app open. The handler is built from lambdas over the test's fields. now drives the clock,
 * startOpenSent and lastSentClickId steer the app open rules, and handled and snapshotsSent record
 * the calls. JUnit makes a fresh instance per test, so each test starts at now = 1000 with empty
 * lists.
 */
package com.valneria.sdk.core.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushNotificationHandlerTest {
    /**
     * Has both pid and c, the pair a full link needs.
     */
    private val long = "https://go.rightlink.me/p?pid=src&c=camp"
    private var now = 1_000L
    private var startOpenSent = true
    private var lastSentClickId: String? = null
    private val handled = mutableListOf<String>()
    private val snapshotsSent = mutableListOf<String?>()

    /**
     * The short-link processor calls done at once, while the full-link one never does.
     */
    private val handler = PushNotificationHandler(
        isRightlinkHost = { it == "go.rightlink.me" },
        processRightlink = { url, _ -> handled += url },
        isShortRightlink = { it.endsWith("/s0123456789abcd") },
        processShortRightlink = { url, done -> handled += url; done() },
        getSavedClickId = { "click-1" },
        isStartAppOpenSent = { startOpenSent },
        getLastSentAppOpenClickId = { lastSentClickId },
        reserveAppOpenDebounce = {},
        sendEnrichedAppOpen = {},
        snapshotAppOpenParams = { mapOf("click_id" to "click-1") },
        sendAppOpenFromSnapshot = { _, id -> snapshotsSent += id },
        nowMs = { now }
    )

    @Test fun linkIsFoundUnderEachPayloadShape() {
        val paths = listOf(listOf("a", "b"), listOf("c"))
        // A path is followed through nested maps or through a JSON-encoded string.
        assertEquals(long, PushPayloadLinkExtractor.extractLink(mapOf("a" to mapOf("b" to long)), paths))
        assertEquals(long, PushPayloadLinkExtractor.extractLink(mapOf("a" to """{"b":"$long"}"""), paths))
        // A value without a host is skipped and the next path is tried.
        assertEquals(long, PushPayloadLinkExtractor.extractLink(mapOf("a" to mapOf("b" to "/s/x"), "c" to long), paths))
        // A number at the path end is not a link, so nothing is found.
        assertNull(PushPayloadLinkExtractor.extractLink(mapOf("a" to """{"b":7}"""), paths))
        // pid with c or campaign is enough; cc does not count as c.
        assertTrue(PushPayloadLinkExtractor.hasRequiredAttributionParams("$long&x=1"))
        assertTrue(PushPayloadLinkExtractor.hasRequiredAttributionParams("https://h/p?campaign=x&pid=y"))
        assertFalse(PushPayloadLinkExtractor.hasRequiredAttributionParams("https://h/p?pid=y&cc=x"))

        assertTrue(handler.handle(mapOf("as_push_link" to long)))
        // A RightLink host without pid + c and not a short link is refused.
        assertFalse(handler.handle(mapOf("as_push_link" to "https://go.rightlink.me/p?pid=src")))
        assertFalse(handler.handle(mapOf("as_push_link" to "https://other.example/p?pid=src&c=camp")))
        handler.addDeepLinkPath(listOf("data", "link"))
        assertTrue(handler.handle(mapOf("data" to """{"link":"https://go.rightlink.me/s0123456789abcd"}""")))
        // Registering a path replaces the default key.
        assertFalse(handler.handle(mapOf("as_push_link" to "$long&n=2")))
        // Only the first full link and the short link reached a processor.
        assertEquals(listOf(long, "https://go.rightlink.me/s0123456789abcd"), handled)
    }

    @Test fun sameLinkIsDroppedForTenSeconds() {
        assertTrue(handler.handle(mapOf("as_push_link" to long)))
        now = 10_999L
        // 10,999 − 1,000 = 9,999 ms is under ten seconds, so the same link is still accepted but
        // not processed.
        assertTrue(handler.handle(mapOf("as_push_link" to long)))
        // A different URL is not debounced and is processed.
        assertTrue(handler.handle(mapOf("as_push_link" to "$long&other=1")))
        assertEquals(2, handled.size)
        now = 11_000L
        // Exactly 10,000 ms after the first, the link is processed again.
        assertTrue(handler.handle(mapOf("as_push_link" to long)))
        assertEquals(3, handled.size)
    }

    @Test fun pushOpenBeforeStartAppOpenIsSentOnceUnlessStartCarriedItsClick() {
        startOpenSent = false
        // The start app open has not gone out yet, so this push open is held as pending.
        handler.handle(mapOf("as_push_link" to long))
        lastSentClickId = "click-1"
        // The start app open already carried click-1, so flushing sends no snapshot.
        handler.flushPendingPushOpen()
        assertEquals(emptyList<String?>(), snapshotsSent)

        // A new URL is used because the same link would be dropped within ten seconds.
        handler.handle(mapOf("as_push_link" to "$long&n=2"))
        lastSentClickId = null
        handler.flushPendingPushOpen()
        // The second flush sends nothing, so the snapshot goes out only once.
        handler.flushPendingPushOpen()
        assertEquals(listOf<String?>("click-1"), snapshotsSent)
    }
}
