/*
 * Tests when a deferred deep link answer is final and how DeepLinkDispatcher orders a deferred
 * NOT_FOUND against a direct link. The dispatcher gets stub callbacks. Main-thread posts run at
 * once, delayed posts are kept in a list the test runs by hand, and delivered or discarded results
 * go into lists. This lets the grace period be stepped through without waiting.
 */
package com.valneria.sdk.core.deeplink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeferredRulesTest {
    /**
     * A deferred result with the given status, wrapped with the given qualified flag.
     */
    private fun lookup(status: DeepLinkStatus, qualified: Boolean) =
        DeferredLookup(DeepLinkResult(null, emptyMap(), true, status), qualified)

    @Test fun onlyFoundOrAQualifiedConclusiveAnswerClosesTheQuestion() {
        // A non-blank token or a true flag is conclusive; a blank token with false is not.
        assertTrue(DeferredAnswer.isConclusive("tok", false))
        assertTrue(DeferredAnswer.isConclusive(null, true))
        assertFalse(DeferredAnswer.isConclusive(" ", false))
        // FOUND closes the question whatever the flags; NOT_FOUND needs both the lookup's
        // qualified flag and the second argument true.
        assertTrue(DeferredAnswer.closesTheQuestion(lookup(DeepLinkStatus.FOUND, false), false))
        assertTrue(DeferredAnswer.closesTheQuestion(lookup(DeepLinkStatus.NOT_FOUND, true), true))
        assertFalse(DeferredAnswer.closesTheQuestion(lookup(DeepLinkStatus.NOT_FOUND, false), true))
        assertFalse(DeferredAnswer.closesTheQuestion(lookup(DeepLinkStatus.NOT_FOUND, true), false))
    }

    @Test fun deferredNotFoundWaitsOutTheGraceAndLosesToADirectLink() {
        val notFound = DeepLinkResult(null, emptyMap(), true, DeepLinkStatus.NOT_FOUND)
        val direct = DeepLinkResult(null, emptyMap(), false, DeepLinkStatus.FOUND)
        val delayed = mutableListOf<Pair<Long, () -> Unit>>()
        val heard = mutableListOf<DeepLinkResult>()
        val discarded = mutableListOf<DeepLinkResult>()
        // isFirstSession returns false, so every delivered or discarded result is compared as a
        // copy with isFirstSession = false.
        fun dispatcher(graceMs: Long) = DeepLinkDispatcher(
            postToMain = { it() },
            postToMainDelayed = { ms, block -> delayed += ms to block },
            notFoundGraceRemainingMs = { graceMs },
            onDiscarded = { discarded += it },
            isFirstSession = { false }
        ).apply {
            setListener(object : DeepLinkListener {
                override fun onDeepLinking(result: DeepLinkResult) { heard += result }
            })
        }

        // A direct link during the grace wins; the deferred one is then discarded.
        dispatcher(300).apply { resolve(notFound, DeepLinkDispatcher.Source.DEFERRED); resolve(direct) }
        // With 300 ms of grace left, the deferred NOT_FOUND is queued once for exactly 300 ms
        // instead of delivered.
        assertEquals(300L, delayed.single().first)
        // Running the queued block after the direct link arrived sends the deferred result to
        // onDiscarded, not to the listener.
        delayed.removeAt(0).second()
        assertEquals(listOf(direct.copy(isFirstSession = false)), heard)
        assertEquals(listOf(notFound.copy(isFirstSession = false)), discarded)

        // Alone it is delivered when the grace ends; with no grace left at once; after a direct link never.
        heard.clear()
        // Nothing is heard until the test runs the delayed block on the next line.
        dispatcher(300).resolve(notFound, DeepLinkDispatcher.Source.DEFERRED)
        assertTrue(heard.isEmpty())
        delayed.removeAt(0).second()
        // With zero grace left, the NOT_FOUND is delivered at once and nothing is queued.
        dispatcher(0).resolve(notFound, DeepLinkDispatcher.Source.DEFERRED)
        dispatcher(0).apply { resolve(direct); resolve(notFound.copy(status = DeepLinkStatus.FOUND), DeepLinkDispatcher.Source.DEFERRED) }
        // The two deferred deliveries come first; the deferred FOUND sent after a direct link is
        // never heard.
        assertEquals(listOf(true, true, false), heard.map { it.isDeferred })
        assertTrue(delayed.isEmpty())
    }
}
