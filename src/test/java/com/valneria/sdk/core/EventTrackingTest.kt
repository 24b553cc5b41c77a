/*
 * Checks the body that POST /event receives for custom events, purchases and ad revenue. setUp
 * resets TestBackend and calls initSdk, so each test begins with an initialized but unstarted SDK,
 * and startLib starts it through TestBackend's helper. The first test shows that an event tracked
 * before start is accepted and queued, and is sent only after start. The others check the fixed
 * field names and values each helper produces, and which ad revenue inputs are rejected.
 */
package com.valneria.sdk.core

import android.util.Log
import com.valneria.sdk.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Custom events, purchases and ad revenue as they reach `POST /event`. */
@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {
    @Before fun setUp() {
        TestBackend.reset()
        ValneRiaLib.initSdk(RuntimeEnvironment.getApplication(), "dev-key")
    }

    private fun startLib() = TestBackend.startLib()

    @Test fun customEventWaitsForStartThenCarriesDeviceCuidIdAndConsent() {
        // The cuid and consent are set before the event is tracked, and both still reach the body
        // that is sent later, after start.
        ValneRiaLib.setCustomerUserId("user-42")
        ValneRiaLib.setConsentData(ValneRiaConsent.forGDPRUser(true, false, true))
        val queued = RecordingListener()
        ValneRiaLib.trackEvent("level_up", mapOf("level" to 7, "hero" to "mage"), queued)
        // The listener succeeds once the event is queued, before start, so here success means
        // accepted, not delivered.
        eventually { queued.succeeded }
        val sdk = TestBackend.libSdk()!!
        eventually { sdk.isInitialized() }

        val startedAt = System.currentTimeMillis()
        startLib()
        eventually { TestBackend.event("level_up") != null }
        val body = TestBackend.event("level_up")!!
        // sent_at is at least the time start was called, so the queued event is stamped when it is
        // sent.
        assertTrue("sent before start", body["sent_at"].asLong >= startedAt)
        // Gson's asString works for a number as well as a string, so this accepts 7 in either
        // form.
        assertEquals("7", body["event_value"].asJsonObject["level"].asString)
        assertEquals("mage", body["event_value"].asJsonObject["hero"].asString)
        // These app and device fields are checked for presence only.
        for (field in listOf("app_id", "device_model", "device_brand", "os_version", "sdk_version", "language")) {
            assertNotNull(field, body[field])
        }
        assertEquals("android", body["platform"].asString)
        assertEquals(ValneRiaLib.getValneRiaDeviceId(), body["valneria_device_id"].asString)
        assertEquals("user-42", body["cuid"].asString)
        val manual = body["consent_data"].asJsonObject["manual"].asJsonObject
        assertEquals(true, manual["gdpr_applies"].asBoolean)
        assertEquals(false, manual["ad_personalization_enabled"].asBoolean)
    }

    @Test fun purchaseGoesOutAsAsPurchaseWithItsSixValues() {
        startLib()
        val queued = RecordingListener()
        // as_purchase carries the product, price, currency and purchase token, plus the price and
        // currency again as as_revenue and as_currency: six values in all.
        ValneRiaLib.trackPurchase("gems_100", 4.99, "EUR", "tok-1", queued)
        eventually { queued.succeeded && TestBackend.event("as_purchase") != null }
        val v = TestBackend.event("as_purchase")!!["event_value"].asJsonObject
        assertEquals(6, v.size())
        assertEquals("gems_100", v["product_id"].asString)
        assertEquals(4.99, v["price"].asDouble, 0.0)
        assertEquals("EUR", v["currency"].asString)
        assertEquals("tok-1", v["purchase_token"].asString)
        assertEquals(4.99, v["as_revenue"].asDouble, 0.0)
        assertEquals("EUR", v["as_currency"].asString)
    }

    @Test fun adRevenueGoesOutAsAsAdRevenueWithAdditionalParameters() {
        startLib()
        // The mediation enum goes out lowercased as as_adrev_source, APPLOVIN_MAX becoming
        // applovin_max, and the network string as as_adrev_network_name; the extra map is merged
        // into event_value.
        ValneRiaLib.logAdRevenue(ASAdRevenueData("unity_ads", ASMediationNetwork.APPLOVIN_MAX, "USD", 0.25), mapOf("placement" to "home"))
        eventually { TestBackend.event("as_ad_revenue") != null }
        val v = TestBackend.event("as_ad_revenue")!!["event_value"].asJsonObject
        assertEquals(0.25, v["as_revenue"].asDouble, 0.0)
        assertEquals("USD", v["as_currency"].asString)
        assertEquals("applovin_max", v["as_adrev_source"].asString)
        assertEquals("unity_ads", v["as_adrev_network_name"].asString)
        assertEquals("home", v["placement"].asString)
    }

    /** Each bad value is dropped with a warning; the valid 10.0 sent last is the only one that arrives. */
    @Test fun adRevenueChecksDropBadRevenueCurrencyAndNetwork() {
        // Debug logging is turned on before the bad calls, whose warnings are counted at the end.
        ValneRiaLib.setDebugLog(true)
        startLib()
        val net = ASMediationNetwork.GOOGLE_ADMOB
        // Each entry breaks one rule: revenue that is zero, negative, NaN or above 10.0, a
        // currency that is not three characters, or a blank network name.
        val bad = listOf(
            ASAdRevenueData("admob", net, "USD", 0.0),
            ASAdRevenueData("admob", net, "USD", -1.0),
            ASAdRevenueData("admob", net, "USD", Double.NaN),
            ASAdRevenueData("admob", net, "USD", 10.01),
            ASAdRevenueData("admob", net, "US", 1.0),
            ASAdRevenueData("admob", net, "USDT", 1.0),
            ASAdRevenueData("  ", net, "USD", 1.0)
        )
        bad.forEach { ValneRiaLib.logAdRevenue(it) }
        ValneRiaLib.logAdRevenue(ASAdRevenueData("admob", net, "USD", 10.0))
        // The valid call is made last, so the test waits for its event before counting what
        // arrived.
        eventually { TestBackend.event("as_ad_revenue") != null }
        val sent = TestBackend.events().filter { it["event_name"].asString == "as_ad_revenue" }
        assertEquals(1, sent.size)
        assertEquals(10.0, sent[0]["event_value"].asJsonObject["as_revenue"].asDouble, 0.0)
        // Expects one WARN per rejected entry under the SDK log tag, each starting with
        // logAdRevenue.
        val warnings = ShadowLog.getLogsForTag(Constants.LOG_TAG).filter { it.type == Log.WARN && it.msg.startsWith("logAdRevenue") }
        assertEquals(bad.size, warnings.size)
    }
}
