/*
 * Checks the consent_data object the SDK attaches to events. It covers manual consent and
 * third-party sharing set through ValneRiaLib, and TCF and GPP values read from the default
 * SharedPreferences under the IAB key names. startAndTrack runs initSdk, then a setup lambda, then
 * start; it waits for app_open, tracks one event and returns that event's body. A restart is
 * simulated by TestBackend.reset followed by another startAndTrack with no setup, so any settings
 * that still show up come from stored state.
 */
package com.valneria.sdk.core

import android.preference.PreferenceManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valneria.sdk.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed OAID value; the tests only check that it never reaches an event.
     */
    private val oaid = "5f1c2a9e-8d3b-4c7a-9e21-0b6d4f8a7c13"

    @Before fun setUp() = TestBackend.reset()

    /**
     * The `before` lambda runs between initSdk and start, so its settings must already apply to
     * the start-time app_open.
     */
    private fun startAndTrack(name: String, before: () -> Unit = {}): JsonObject {
        ValneRiaLib.initSdk(app, "dev-key")
        before()
        ValneRiaLib.start()
        // Waiting for app_open means the named event is tracked after start's own events, so the
        // two can be compared.
        eventually { TestBackend.event("app_open") != null }
        ValneRiaLib.trackEvent(name)
        eventually { TestBackend.event(name) != null }
        return TestBackend.event(name)!!
    }

    private fun json(s: String) = JsonParser.parseString(s)

    @Test fun manualConsentAndSharingGoOutOnEveryEventAndSurviveRestart() {
        val refused = startAndTrack("refused") {
            ValneRiaLib.setOaidData(oaid)
            ValneRiaLib.setConsentData(ValneRiaConsent.forGDPRUser(true, null, false))
            // The refusal drops a stored OAID at once: getUsableOaid is null right after
            // setConsentData.
            assertNull(Util.getUsableOaid(app))
            // start() under the refusal clears it again: no event carries an id.
            ValneRiaLib.setOaidData(oaid)
            ValneRiaLib.setThirdPartySharing(ValneRiaThirdPartySharing.optedOut())
        }
        val manual = json("""{"gdpr_applies":true,"ad_user_data_enabled":true,"ad_storage_enabled":false}""")
        val sharing = json("""{"opt_out":true}""")
        // Manual consent nests under `manual` and the sharing setting under `third_party_sharing`;
        // Gson element equality compares whole trees regardless of key order.
        assertEquals(manual, refused["consent_data"].asJsonObject["manual"])
        assertEquals(sharing, refused["consent_data"].asJsonObject["third_party_sharing"])
        assertFalse(refused.has("oaid") || refused.has("advertising_id"))
        // The start-time app_open carries the same consent_data, so settings made before start
        // apply from the first event.
        assertEquals(refused["consent_data"], TestBackend.event("app_open")!!["consent_data"])

        TestBackend.reset()
        // This startAndTrack sets nothing, so matching consent_data shows that both settings were
        // persisted.
        assertEquals(refused["consent_data"], startAndTrack("after_restart")["consent_data"])
        ValneRiaLib.clearThirdPartySharing()
        ValneRiaLib.trackEvent("cleared")
        eventually { TestBackend.event("cleared") != null }
        // Clearing sharing removes only the third_party_sharing key; the manual part stays, and
        // stays after the restart below.
        assertEquals(json("""{"manual":$manual}"""), TestBackend.event("cleared")!!["consent_data"])

        TestBackend.reset()
        assertEquals(json("""{"manual":$manual}"""), startAndTrack("cleared_restart")["consent_data"])
    }

    @Test fun cmpConsentIsReadAtStartAndOnRefresh() {
        val cmp = PreferenceManager.getDefaultSharedPreferences(app)
        // Writes the CMP values under the IAB TCF and GPP preference keys; commit() is
        // synchronous, so the values are in place before start reads them.
        cmp.edit().putString("IABTCF_TCString", "CPtcf1").putInt("IABTCF_gdprApplies", 1)
            .putInt("IABTCF_CmpSdkID", 300).putInt("IABTCF_CmpSdkVersion", 2).putInt("IABTCF_PolicyVersion", 4)
            .putString("IABTCF_PurposeConsents", "1111111111")
            .putString("IABGPP_HDR_GppString", "DBABMA~CPtcf1").putString("IABGPP_GppSID", "2_7").commit()
        val first = startAndTrack("first") {
            // Both readers are enabled before start, so the start-time read already includes TCF
            // and GPP.
            ValneRiaLib.enableTCFDataCollection(true)
            ValneRiaLib.enableGPPDataCollection(true)
        }
        // gpp_sid goes out as a number array split from the underscore-separated preference value:
        // "2_7" becomes [2,7].
        val gpp = json("""{"gpp_string":"DBABMA~CPtcf1","gpp_sid":[2,7]}""")
        // The tcf object carries the TC string, CMP id and version, policy version and gdprApplies
        // as numbers; the purpose-consents string is not copied into it.
        assertEquals(
            json("""{"tcf":{"cmp_sdk_version":2,"tcstring":"CPtcf1","cmp_sdk_id":300,"gdpr_applies":1,"policy_version":4},"gpp":$gpp}"""),
            first["consent_data"]
        )
        // The install event carries the same consent data, so it was read before the start-time
        // events were built.
        assertEquals(first["consent_data"], TestBackend.event("app_install")!!["consent_data"])

        // The user withdraws ad storage in the CMP.
        cmp.edit().putString("IABTCF_TCString", "CPtcf2").putString("IABTCF_PurposeConsents", "0111111111").commit()
        // refreshConsent reads the CMP values again on demand and returns a snapshot; with the
        // purpose string changed from 1111111111 to 0111111111, only adStorageEnabled turns false.
        val snapshot = ValneRiaLib.refreshConsent()
        assertEquals(ConsentSource.TCF, snapshot.source)
        assertEquals(1, snapshot.gdprApplies)
        assertEquals(listOf(true, true, false),
            listOf(snapshot.adUserDataEnabled, snapshot.adPersonalizationEnabled, snapshot.adStorageEnabled))
        assertTrue(snapshot.appliedAtMillis > 0)
        // An OAID set after the refresh is still left out of the event, as the last assert checks.
        ValneRiaLib.setOaidData(oaid)
        ValneRiaLib.trackEvent("refreshed")
        eventually { TestBackend.event("refreshed") != null }
        val refreshed = TestBackend.event("refreshed")!!
        assertEquals("CPtcf2", refreshed["consent_data"].asJsonObject["tcf"].asJsonObject["tcstring"].asString)
        assertEquals(gpp, refreshed["consent_data"].asJsonObject["gpp"])
        assertFalse(refreshed.has("oaid"))
    }
}
