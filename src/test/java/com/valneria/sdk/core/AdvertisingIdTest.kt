/*
 * Checks how the SDK fills the `oaid` and `advertising_id` fields of tracked events in several
 * cases: an OAID read from a maker's service bound through the shadowed application, a stored
 * Google ad id, OAIDs the app supplies, the collection switch, a consent refusal and limited
 * tracking. Each test resets TestBackend, initializes and starts ValneRiaLib, then tracks a named
 * event and reads the body the backend received. Order matters throughout: an id is set or
 * withdrawn before the event that must show the effect is tracked.
 */
package com.valneria.sdk.core

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import com.google.gson.JsonObject
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.valneria.sdk.core.advertising_id_providers.IDidAidlInterface
import com.valneria.sdk.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestBackend.reset()

    /**
     * Sends the named event with no values and no listener, then polls until TestBackend holds a
     * body by that name; the `!!` relies on that poll having seen it.
     */
    private fun tracked(name: String): JsonObject {
        ValneRiaLib.trackEvent(name, emptyMap(), null)
        eventually { TestBackend.event(name) != null }
        return TestBackend.event(name)!!
    }

    /**
     * Maps both an absent key and a JSON null to null, so one assertNull covers an id the SDK left
     * out and one it sent as null.
     */
    private fun JsonObject.id(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    /** A maker's OAID service feeds `oaid`; the app can stop that and send its own. */
    @Test fun makerOaidGoesOutUntilTheAppTakesOver() {
        ShadowBuild.setBrand("asus")
        // The stub reports support and a fixed OAID; the binder below forwards every transaction
        // to it.
        val service = object : IDidAidlInterface.Stub() {
            override val isSupport = true
            override val oaid = "maker-oaid"
        }
        // A remote binder (no local interface): the provider reads it through parcels, as on a phone.
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                service.transact(code, data, reply, flags)
        }
        val intent = Intent("com.asus.msa.action.ACCESS_DID").setComponent(
            ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService")
        )
        // bindService returns this binder only for an intent with this action and component, so
        // the provider must build exactly that intent to reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, remote)

        ValneRiaLib.initSdk(app, "dev-key")
        ValneRiaLib.start(null)
        // The OAID is fetched asynchronously after start; waiting for the stored value keeps the
        // first event from being tracked before it exists.
        eventually { Util.getOaid(app) != null }
        assertEquals("maker-oaid", tracked("with_maker_oaid").id("oaid"))

        ValneRiaLib.setCollectOaid(false)
        // A consent update asks again for a missing id; with collection off nothing is fetched.
        ValneRiaLib.setConsentData(ValneRiaConsent.forNonGDPRUser())
        // Drains the main looper so the work queued by the consent update has run before the next
        // event is tracked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(tracked("collection_off").id("oaid"))

        ValneRiaLib.setOaidData("app-oaid")
        assertEquals("app-oaid", tracked("with_app_oaid").id("oaid"))
    }

    @Test fun storedGaidGoesOutAndConsentRefusalWithholdsBothIds() {
        // What an earlier run fetched through Play services (absent here: no provider is found).
        Util.setGoogleAdId(app, "stored-gaid")
        ValneRiaLib.initSdk(app, "dev-key")
        ValneRiaLib.start(null)
        // The install is queued after start's own fetch, which stores its null OAID.
        eventually { TestBackend.event("app_install") != null }
        // Set after the install event, so start's own fetch, which stores a null OAID, cannot
        // overwrite it.
        ValneRiaLib.setOaidData("app-oaid")
        tracked("allowed").let {
            assertEquals("stored-gaid", it.id("advertising_id"))
            assertEquals("app-oaid", it.id("oaid"))
        }

        // After this consent update, both ids are missing from the next event, including the OAID
        // supplied right after it.
        ValneRiaLib.setConsentData(ValneRiaConsent.forGDPRUser(true, true, false))
        ValneRiaLib.setOaidData("late-oaid")
        tracked("refused").let {
            assertNull(it.id("advertising_id"))
            assertNull(it.id("oaid"))
        }
    }

    @Test fun limitedTrackingClearsTheStoredOaid() {
        ShadowBuild.setManufacturer("HUAWEI")
        // The client's next answer is an OAID with limited tracking set; the wait below shows
        // start then clears the stored OAID instead of replacing it.
        AdvertisingIdClient.next = AdvertisingIdClient.Info("maker-oaid", limited = true)
        ValneRiaLib.initSdk(app, "dev-key")
        // Stored before start so the test sees limited tracking remove an existing value, not just
        // decline to add one.
        ValneRiaLib.setOaidData("earlier-oaid")
        ValneRiaLib.start(null)
        eventually { Util.getOaid(app) == null }
        assertNull(tracked("limited").id("oaid"))
    }
}
