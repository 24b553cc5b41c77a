/*
 * Tests push-notification deep links: handlePushNotification takes a map or Bundle, looks for a
 * link under the configured key path, and for a link it claims, the test expects a click request,
 * a non-deferred FOUND result to the listener, and an app_open carrying that click's id. A short
 * link on a branded host is resolved through /api/v1/short-links/ on the test backend into a
 * template path. Listener results pile up in links for the whole test and are checked by path.
 */
package com.valneria.sdk.core

import android.os.Bundle
import com.valneria.sdk.core.attribution.ClickAttributionManager
import com.valneria.sdk.core.deeplink.DeepLinkListener
import com.valneria.sdk.core.deeplink.DeepLinkResult
import com.valneria.sdk.core.deeplink.DeepLinkStatus
import com.valneria.sdk.core.persistence.PreferencesStore
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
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
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write, since the listener may be called on a thread other than the test's.
     */
    private val links = CopyOnWriteArrayList<DeepLinkResult>()
    /**
     * go.rightlink.me is a rightlink host by its name, so this link needs no branded-domain
     * registration.
     */
    private val longLink = "https://go.rightlink.me/p?pid=push_src&c=spring"

    @Before fun setUp() = TestBackend.reset()

    private fun initWithListener() {
        ValneRiaLib.initSdk(app, "dev-key")
        ValneRiaLib.setDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLinking(result: DeepLinkResult) { links.add(result) }
        })
    }

    /**
     * Keeps only app_open events that carry a click_id, in send order.
     */
    private fun appOpenClickIds() = TestBackend.events().filter { it["event_name"].asString == "app_open" }
        .mapNotNull { it["event_value"].asJsonObject["click_id"]?.asString }

    /**
     * A long link is found at its own path, /p; a short link is found at its resolved template
     * path, /42 for template 42.
     */
    private fun found(path: String) = links.any { it.status == DeepLinkStatus.FOUND && !it.isDeferred && it.uri?.path == path }

    @Test fun pushLinksSendClickDeliverDeepLinkAndAppOpen() {
        initWithListener()
        // The backend's host is registered as branded so the short link at TestBackend.origin is
        // recognised.
        ValneRiaLib.setBrandedDomains(listOf(URI(TestBackend.origin).host))
        TestBackend.answer = { req ->
            if (req.path == "/api/v1/short-links/s0123456789abcd") {
                MockResponse().setBody("""{"template_id":42,"parameters":{"pid":"sms","c":"winter"}}""")
            } else TestBackend.defaultAnswer(req)
        }
        // A push opened before start(): its app_open waits for start's own, which carries the click.
        assertTrue(ValneRiaLib.handlePushNotification(mapOf("as_push_link" to longLink)))
        // Redelivered within 10 s: still claimed, but nothing is sent again.
        assertTrue(ValneRiaLib.handlePushNotification(mapOf("as_push_link" to longLink)))
        ValneRiaLib.start()
        // All three effects of the first push must show up before its click is inspected.
        eventually { TestBackend.clicks().isNotEmpty() && appOpenClickIds().isNotEmpty() && found("/p") }
        val firstClick = TestBackend.clicks()[0]
        assertEquals("push_src", firstClick["pid"].asString)
        assertTrue(TestBackend.received.any { it.path == "/click/${app.packageName}" })
        // The click id in the click body must be the one carried by the matching app_open.
        assertEquals(firstClick["clickid"].asString, appOpenClickIds()[0])

        // After start: a short link under a registered path, from a Bundle.
        ValneRiaLib.addPushNotificationDeepLinkPath("a", "b")
        // The value under key a is a JSON string whose key b holds the short link.
        val shortPush = Bundle().apply { putString("a", """{"b":"${TestBackend.origin}/s0123456789abcd"}""") }
        assertTrue(ValneRiaLib.handlePushNotification(shortPush))
        eventually { TestBackend.clicks().size >= 2 && appOpenClickIds().size >= 2 && found("/42") }
        // Clicks are checked in order: the long link's pid, then the pid from the resolved
        // template's parameters.
        assertEquals(listOf("push_src", "sms"), TestBackend.clicks().map { it["pid"].asString })
        assertEquals(TestBackend.clicks()[1]["clickid"].asString, appOpenClickIds()[1])
        // Exactly two, so the redelivered first push produced no third app_open.
        assertEquals(2, appOpenClickIds().size)

        val otherHost = Bundle().apply { putString("a", """{"b":"https://example.com/p?pid=x&c=y"}""") }
        // example.com is neither a rightlink nor a branded host, so the push is not claimed.
        assertFalse(ValneRiaLib.handlePushNotification(otherHost))
        // The registered path replaced the default key, so this payload carries no link.
        assertFalse(ValneRiaLib.handlePushNotification(mapOf("as_push_link" to "$longLink&x=1")))
    }

    @Test fun optedOutDeviceDeliversPushLinkButStoresNoRawUrl() {
        // The opt-out is written to preferences before initSdk, so the SDK reads it from the
        // start.
        PreferencesStore(app).markOptedOut()
        initWithListener()
        assertTrue(ValneRiaLib.handlePushNotification(mapOf("as_push_link" to longLink)))
        eventually { found("/p") }
        // A fresh ClickAttributionManager reads what was persisted, and no raw URL was stored.
        assertNull(ClickAttributionManager(app).getRawLinkURL())
    }
}
