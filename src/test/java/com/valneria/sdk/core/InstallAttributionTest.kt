/*
 * Checks install attribution end to end: each test resets the shared TestBackend, can stage a Play
 * referrer or a Meta provider through PlayedHosts, then inits and starts ValneRiaLib and polls
 * until enough /event bodies have been recorded. Assertions read event_name and fields of
 * event_value from the recorded JSON. The first test runs two SDK instances in turn on the same
 * app files, so the second one sees what the first stored.
 */
package com.valneria.sdk.core

import com.google.gson.JsonObject
import com.valneria.sdk.utils.Constants
import java.io.File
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
class InstallAttributionTest {
    /**
     * A getter, so each use reads the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestBackend.reset()

    /**
     * Names come in the order the requests reached the server, so the list assertions also check
     * the send order.
     */
    private fun names() = TestBackend.events().map { it["event_name"].asString }
    private fun JsonObject.value(key: String) = getAsJsonObject("event_value")?.get(key)?.asString

    /**
     * configure runs between initSdk and start, so settings such as the Meta app id are in place
     * before start reads them; the wait is for at least count events, not exactly that many.
     */
    private fun startAndAwait(count: Int, configure: () -> Unit = {}) {
        ValneRiaLib.initSdk(app, "dev-key")
        configure()
        ValneRiaLib.start(null)
        eventually { TestBackend.events().size >= count }
    }

    @Test fun firstStartSendsInstallThenOpenAndLaterStartsOnlyOpen() {
        // Play's referrer service is absent: the install is organic.
        startAndAwait(2)
        assertEquals(listOf("app_install", "app_open"), names())
        val install = TestBackend.event("app_install")!!
        assertFalse(install["attributed"].asBoolean)
        assertEquals("", install.value("as_status"))

        // A new launch on the same files, once the delivered events are off the stored queue.
        val queue = File(app.filesDir, Constants.EVENT_BUFFER_FILE_NAME)
        // runCatching covers a file that is absent or unreadable at that moment; waiting for the
        // empty JSON array makes sure the second launch has no earlier events left to resend.
        eventually { runCatching { queue.readText() }.getOrNull() == "[]" }
        // reset stops and drops the first SDK and clears the recorded requests but leaves the
        // files on disk, which is why the second start sends no app_install.
        TestBackend.reset()
        startAndAwait(1)
        assertEquals(listOf("app_open"), names())
    }

    @Test fun playReferrerWithClickIdMakesTheInstallNonOrganic() {
        val token = "tok_0123456789abcdef"
        PlayedHosts.playInstallReferrer {
            "utm_source=google-play&gclid=Cj0KCQiA_abcdefghijklmnop&c=summer&as_sub1=s1&tok=$token"
        }
        startAndAwait(2)
        assertEquals(listOf("app_install", "app_open"), names())
        val install = TestBackend.event("app_install")!!
        assertTrue(install["attributed"].asBoolean)
        assertEquals("Non-organic", install.value("as_status"))
        assertEquals("summer", install.value("campaign"))
        assertEquals("s1", install.value("sub1"))
        assertEquals("google-play", install.value("utm_source"))
        // The c parameter is not passed on under its own name: c=summer comes out as campaign
        // "summer", and c itself is absent.
        assertNull(install.value("c"))
        val open = TestBackend.event("app_open")!!
        assertTrue(open["attributed"].asBoolean)
        assertEquals("summer", open.value("campaign"))
        // The tok is kept as the deferred token and asked with.
        eventually { TestBackend.received.any { it.path!!.startsWith("/deferred-deeplink") && "token=$token" in it.path!! } }
    }

    @Test fun metaAppIdSendsTheMetaReferrerFieldsOnTheInstall() {
        val payload = """{"source":{"data":"${"ab".repeat(20)}","nonce":"${"0f".repeat(12)}"}}"""
        // The row's values fill the provider's columns install_referrer, actual_timestamp and
        // is_ct in that order.
        PlayedHosts.playMetaProvider(arrayOf("utm_source=apps.facebook.com&utm_content=$payload", 1_700_000_000L, 1))
        startAndAwait(2) { ValneRiaLib.setMetaAppId("fb1234567") }
        val install = TestBackend.event("app_install")!!
        // single() also checks that the provider was queried exactly once; the id given with the
        // fb prefix is asked for as 1234567.
        assertEquals("content://${PlayedHosts.FACEBOOK_AUTHORITY}/1234567", PlayedHosts.MetaProvider.asked.single().toString())
        assertEquals("fb", install.value("meta_referrer_source"))
        assertEquals("1700000000", install.value("meta_actual_timestamp"))
        assertEquals("1", install.value("meta_is_ct"))
        // The provider data expected is the source.data value from the JSON inside utm_content,
        // the 40-character string.
        assertEquals("ab".repeat(20), install.value("meta_referrer_provider_data"))
        assertEquals("Non-organic", install.value("as_status"))
        assertTrue(install["attributed"].asBoolean)
    }

    /**
     * No Meta app package is installed here, so the id is set but nothing answers; the install
     * must still go out.
     */
    @Test fun metaAppIdWithoutAMetaAppSendsTheInstallWithoutMetaFields() {
        startAndAwait(2) { ValneRiaLib.setMetaAppId("1234567") }
        // orEmpty keeps the check meaningful when event_value is absent, giving an empty key set.
        val keys = TestBackend.event("app_install")!!.getAsJsonObject("event_value")?.keySet().orEmpty()
        assertTrue(keys.toString(), keys.none { it.startsWith("meta_") })
    }
}
