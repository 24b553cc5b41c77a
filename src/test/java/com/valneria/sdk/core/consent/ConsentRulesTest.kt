package com.valneria.sdk.core.consent

import org.junit.Assert.assertEquals
import org.junit.Test

class ConsentRulesTest {
    private fun tcf(gdpr: Int, consents: String, interests: String = "") =
        ConsentData.TCF("tcf", 2, "CP", 300, gdpr, 4, consents, interests)

    private fun ConsentData.refusals() =
        listOf(isAdStorageDisallowed(), isPersonalizationDisallowed(), isDataUsageDisallowed())

    @Test fun tcfPurposePositions() {
        // Withholding one purpose at a time: purpose 1 is ad storage, 4 personalization, 7 data usage.
        for (i in 0 until 10) {
            val consents = "1111111111".replaceRange(i, i + 1, "0")
            assertEquals("purpose ${i + 1}", listOf(i == 0, i == 3, i == 6), tcf(1, consents).refusals())
        }
        // Legitimate interest for purpose 7 allows data usage; a short string withholds what it lacks.
        assertEquals(listOf(false, false, false), tcf(1, "1111110111", "0000001").refusals())
        assertEquals(listOf(false, true, true), tcf(1, "111").refusals())
        assertEquals(listOf(false, false, false), tcf(0, "0000000000").refusals())
    }

    @Test fun manualRefusalNeedsGdprAndAnythingButTrue() {
        assertEquals(listOf(false, false, false), ConsentData.Manual("manual", false, false, false, false).refusals())
        assertEquals(listOf(false, false, false), ConsentData.Manual("manual", true, true, true, true).refusals())
        // Arguments: gdpr, data usage, personalization, ad storage; null counts as refused.
        assertEquals(listOf(true, false, false), ConsentData.Manual("manual", true, true, true, null).refusals())
        assertEquals(listOf(false, true, true), ConsentData.Manual("manual", true, false, null, true).refusals())
    }
}
