/*
 * Checks, under Robolectric, how Play install referrer strings become an as_status/referrer_api
 * pair, how raw campaign keys are renamed to SDK fields, and when a Meta install referrer is read
 * from a content provider. PlayedHosts is given a lambda or a row for the referrer value. Each
 * case only has to reassign that value before the SDK call runs.
 */
package com.valneria.sdk.core.attribution

import com.valneria.sdk.core.PlayedHosts
import com.valneria.sdk.core.persistence.PreferencesStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferrerRulesTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun playReferrerClassification() {
        var referrer = ""
        // The lambda reads the local var on every call, so classify only has to assign a new
        // string before each check.
        PlayedHosts.playInstallReferrer { referrer }
        // Robolectric then calls onServiceConnected inside bindService itself, so the referrer
        // check can finish within runBlocking without idling a looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        fun classify(raw: String): Map<String, String> {
            referrer = raw
            var got: Map<String, String>? = null
            runBlocking { InstallReferrerManager.checkInstallReferrer(app, { got = it }) }
            // Fails the test if the callback was not invoked before runBlocking returned.
            return got!!
        }
        val clickId = "Cj0KCQiA_abcdefghijklmnop"
        val metaContent = """{"source":{"data":"${"ab".repeat(16)}","nonce":"${"0f".repeat(12)}"}}"""
        // Per the table, a gclid or gbraid with a long click id means google_ads, ttclid means
        // tiktok and a JSON utm_content means meta. Organic medium and too-short ids fall back to
        // External, and an empty referrer gives Unknown.
        val cases = listOf(
            "gclid=$clickId" to "Non-organic/google_ads",
            "utm_source=x&gbraid=$clickId" to "Non-organic/google_ads",
            "ttclid=$clickId" to "Non-organic/tiktok",
            "utm_source=apps.facebook.com&utm_content=$metaContent" to "Non-organic/meta",
            "src=shortlink.example&tok=bad tok" to "Non-organic/google",
            "utm_source=google-play&utm_medium=organic" to "External/google",
            "gclid=tooShort&ttclid=short" to "External/google",
            "" to "Unknown/google",
        )
        for ((raw, expected) in cases) {
            val got = classify(raw)
            // The raw referrer is the failure message so a broken row names itself, and every
            // result must echo it as http_referrer.
            assertEquals(raw, expected, "${got["as_status"]}/${got["referrer_api"]}")
            assertEquals(raw, got["http_referrer"])
        }
        // The data member of utm_content's source object, 32 characters here, is surfaced even
        // without a utm_source.
        assertEquals("ab".repeat(16), classify("utm_content=$metaContent")["meta_referrer_encrypted_data"])
        // Only a well-formed tok is kept as the deferred token.
        assertNull(PreferencesStore(app).getDeferredToken())
        // A referrer carrying both a campaign and a well-formed tok still reports c.
        assertEquals("summer", classify("c=summer&tok=tok_0123456789abcdef")["c"])
        assertEquals("tok_0123456789abcdef", PreferencesStore(app).getDeferredToken())
    }

    @Test fun campaignKeysMapToSdkFields() {
        val mapper = CampaignParamsMapper()
        // Both c and campaign are present so the test shows which wins; as_siteid is blank.
        val raw = mapOf("c" to "summer", "campaign" to "other", "as_c_id" to "42", "as_sub1" to "s1",
            "as_reengagement" to "7", "utm_source" to "x", "as_siteid" to " ")
        val mapped = mapper.mapCampaignParams(raw)
        assertEquals(mapOf("campaign" to "summer", "campaign_id" to "42", "sub1" to "s1",
            "reengagement_window" to "7", "utm_source" to "x"), mapped)
        val event = (raw + mapped).toMutableMap<String, Any?>()
        // Merging raw and mapped first overwrites raw campaign with "summer", so only renamed
        // originals such as c and as_c_id get stripped.
        mapper.removeOriginalCampaignKeys(event)
        assertEquals(setOf("campaign", "campaign_id", "sub1", "reengagement_window", "utm_source"), event.keys)
    }

    @Test fun metaReferrerRead() {
        // Columns are referrer, click timestamp and a 0 flag that must come back as false.
        val row = arrayOf<Any?>("utm_source=apps.facebook.com", 1_700_000_000L, 0)
        // No app id: nothing is asked.
        PlayedHosts.playMetaProvider(row)
        assertNull(MetaInstallReferrerManager.readSync(app, " "))
        assertEquals(0, PlayedHosts.MetaProvider.asked.size)

        // The app id is trimmed and its "fb" prefix dropped, so the provider is asked for …/123.
        val read = runBlocking { MetaInstallReferrerManager.read(app, " fb123 ", this) }
        assertEquals("content://${PlayedHosts.FACEBOOK_AUTHORITY}/123", PlayedHosts.MetaProvider.asked.single().toString())
        assertEquals(MetaInstallReferrerDetails("utm_source=apps.facebook.com", 1_700_000_000L, false, "fb"), read)
        // An empty answer, or the authority served by another package, gives nothing.
        PlayedHosts.MetaProvider.row = null
        assertNull(MetaInstallReferrerManager.readSync(app, "123"))
        // With the expected package gone and the authority owned by another package, the read must
        // give nothing.
        shadowOf(app.packageManager).removePackage("com.facebook.katana")
        PlayedHosts.playMetaProvider(row, owner = "com.example.impostor")
        assertNull(MetaInstallReferrerManager.readSync(app, "123"))
    }
}
