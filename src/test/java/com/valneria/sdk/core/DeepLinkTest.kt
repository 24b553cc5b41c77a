package com.valneria.sdk.core

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.valneria.sdk.core.deeplink.DeepLinkListener
import com.valneria.sdk.core.deeplink.DeepLinkResult
import com.valneria.sdk.core.deeplink.DeepLinkStatus
import com.valneria.sdk.core.persistence.PreferencesStore
import com.valneria.sdk.utils.Util
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Records delivered deep links and whether each arrived on the main thread. */
private class LinkRecorder : DeepLinkListener {
    val results = CopyOnWriteArrayList<DeepLinkResult>()
    @Volatile var offMain = false
    override fun onDeepLinking(result: DeepLinkResult) {
        if (Looper.myLooper() != Looper.getMainLooper()) offMain = true
        results.add(result)
    }
}

private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

private fun appOpens() = TestBackend.events().filter { it["event_name"].asString == "app_open" }

/** initSdk and start, waiting for the start-time app_open. */
private fun startSdk(before: () -> Unit = {}) {
    ValneRiaLib.initSdk(RuntimeEnvironment.getApplication(), "dev-key")
    before()
    val started = RecordingListener()
    ValneRiaLib.start(started)
    eventually { started.succeeded && appOpens().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Before fun setUp() = TestBackend.reset()

    // A branded link with pid + c sends the click, the warm-tap app_open and is delivered FOUND on main,
    // even though it arrived before the listener.
    @Test fun brandedLinkSendsClickAndIsDeliveredToALaterListener() {
        startSdk { ValneRiaLib.setBrandedDomains(listOf("Go.Brand.example")) }
        val link = "https://go.brand.example/promo?pid=net&c=summer&sub1=a%20b"
        ValneRiaLib.handleAppLinkIntent(view(link))
        val links = LinkRecorder()
        ValneRiaLib.setDeepLinkListener(links)
        eventually { links.results.isNotEmpty() && TestBackend.clicks().isNotEmpty() && appOpens().size == 2 }

        val r = links.results.single()
        assertEquals(DeepLinkStatus.FOUND, r.status)
        assertTrue(!r.isDeferred && !links.offMain)
        assertEquals(mapOf("pid" to "net", "c" to "summer", "sub1" to "a b"), r.queryParams)
        val click = TestBackend.clicks().single()
        val req = TestBackend.received.single { it.path!!.startsWith("/click/") }
        assertEquals("/click/" + RuntimeEnvironment.getApplication().packageName, req.path)
        assertEquals("summer", click["c"].asString)
        assertEquals(link, click["raw_url"].asString)
        assertEquals("branded", click["link_host_type"].asString)
        assertTrue(click["timestamp"].asLong > 0)
        val warm = appOpens()[1]["event_value"].asJsonObject
        assertEquals(click["clickid"].asString, warm["click_id"].asString)
        assertEquals("net", warm["pid"].asString)

        // campaign stands in for c; a RightLink host is reported as such.
        ValneRiaLib.handleAppLinkIntent(view("https://go.rightlink.me/x?pid=net&campaign=fall"))
        eventually { TestBackend.clicks().size == 2 }
        assertEquals("fall", TestBackend.clicks()[1]["c"].asString)
        assertEquals("rightlink", TestBackend.clicks()[1]["link_host_type"].asString)
    }

    // Other links: null and non-VIEW intents do nothing; a link on an unknown or unreadable host is delivered
    // without a click, and its Meta al_applink_data is claimed for the next app_open.
    @Test fun otherHostLinkIsDeliveredWithoutClickAndMetaDataIsClaimed() {
        startSdk()
        val links = LinkRecorder()
        ValneRiaLib.setDeepLinkListener(links)
        ValneRiaLib.handleAppLinkIntent(null)
        ValneRiaLib.handleAppLinkIntent(Intent(Intent.ACTION_SEND, Uri.parse("https://go.rightlink.me/x?pid=a&c=b")))
        val link = "https://shop.example/item?pid=net&c=summer"
        ValneRiaLib.handleAppLinkIntent(view(link).putExtra("al_applink_data", """{"extras":{"campaign_id":"77"}}"""))
        eventually { links.results.isNotEmpty() && appOpens().size == 2 }

        assertEquals(link, links.results.single().uri.toString())
        assertEquals(DeepLinkStatus.FOUND, links.results[0].status)
        val meta = appOpens()[1]["event_value"].asJsonObject
        assertEquals("77", meta["campaign_id"].asString)
        assertEquals("facebook_int", meta["pid"].asString)
        assertTrue(TestBackend.clicks().isEmpty())

        // A custom-scheme link whose host java.net.URI can't read (an underscore) is delivered as it is.
        val custom = "myapp://open_here/item?x=1"
        ValneRiaLib.handleAppLinkIntent(view(custom))
        eventually { links.results.size == 2 }
        assertEquals(custom, links.results[1].uri.toString())
    }

    // A short link on a branded host is resolved at its own origin, rebuilt and handled as a direct
    // link; a 404 or an unusable answer delivers the raw link without a click.
    @Test fun shortLinkIsResolvedAtItsOriginOrDeliveredRaw() {
        val origin = TestBackend.origin
        TestBackend.answer = { req ->
            when (req.path) {
                "/api/v1/short-links/s0123456789abcd" ->
                    MockResponse().setBody("""{"template_id":42,"parameters":{"pid":"net","c":"spring","sub1":"no"}}""")
                "/api/v1/short-links/s00000000000000" -> MockResponse().setBody("""{"template_id":0}""")
                else -> TestBackend.defaultAnswer(req)
            }
        }
        startSdk { ValneRiaLib.setBrandedDomains(listOf(Uri.parse(origin).host!!)) }
        val links = LinkRecorder()
        ValneRiaLib.setDeepLinkListener(links)
        ValneRiaLib.handleAppLinkIntent(view("$origin/s0123456789abcd?sub1=x"))
        eventually { links.results.isNotEmpty() && TestBackend.clicks().isNotEmpty() && appOpens().size == 2 }

        val long = "$origin/42?sub1=x&c=spring&pid=net"
        assertEquals(long, links.results[0].uri.toString())
        assertEquals(mapOf("sub1" to "x", "c" to "spring", "pid" to "net"), links.results[0].queryParams)
        val click = TestBackend.clicks().single()
        assertEquals(long, click["raw_url"].asString)
        assertEquals("branded", click["link_host_type"].asString)
        assertEquals(click["clickid"].asString, appOpens()[1]["event_value"].asJsonObject["click_id"].asString)

        for (raw in listOf("$origin/sabcdef01234567?q=1", "$origin/s00000000000000")) {
            val n = links.results.size
            ValneRiaLib.handleAppLinkIntent(view(raw))
            eventually { links.results.size == n + 1 }
            assertEquals(raw, links.results[n].uri.toString())
            assertEquals(DeepLinkStatus.FOUND, links.results[n].status)
        }
        assertTrue(TestBackend.received.any { it.path == "/api/v1/short-links/sabcdef01234567" })
        assertEquals(1, TestBackend.clicks().size)
    }

    // On the first start the deferred link is asked with the GAID, delivered FOUND with isDeferred on the
    // main thread, and neither asked nor delivered again on a later start.
    @Test fun deferredLinkIsDeliveredOnceOnTheFirstStart() {
        Util.setGoogleAdId(RuntimeEnvironment.getApplication(), "gaid-1")
        TestBackend.answer = { req ->
            if (req.path!!.startsWith("/deferred-deeplink"))
                MockResponse().setBody("""{"deep_link_value":"myapp://promo?x=1","deep_link_sub1":"s1"}""")
            else TestBackend.defaultAnswer(req)
        }
        val links = LinkRecorder()
        startSdk { ValneRiaLib.setDeepLinkListener(links) }
        eventually { links.results.isNotEmpty() }

        val r = links.results.single()
        assertTrue(r.isDeferred && !links.offMain)
        assertEquals(DeepLinkStatus.FOUND, r.status)
        assertEquals("myapp://promo?x=1", r.uri.toString())
        assertEquals(mapOf("x" to "1"), r.queryParams)
        assertEquals("s1", r.sub1)
        val ask = deferredAsks().single()
        assertEquals("gaid-1", ask.requestUrl!!.queryParameter("advertising_id"))

        assertTrue(PreferencesStore(RuntimeEnvironment.getApplication()).isDeferredDelivered())
        ValneRiaLib.stop()
        ValneRiaLib.start(null)
        eventually { appOpens().size == 2 }
        assertEquals(1, links.results.size)
        assertEquals(1, deferredAsks().size)
    }

    // Attempt budget: a refused ask (400) is counted; once 5 are spent the next start asks no more and delivers
    // NOT_FOUND (isDeferred) after the not-found grace, on the main thread.
    @Test fun refusedAsksSpendTheBudgetThenNotFoundIsDelivered() {
        val app = RuntimeEnvironment.getApplication()
        Util.setGoogleAdId(app, "gaid-1")
        val store = PreferencesStore(app)
        repeat(4) { store.recordDeferredAttempt(System.currentTimeMillis()) }
        TestBackend.answer = { req ->
            if (req.path!!.startsWith("/deferred-deeplink")) MockResponse().setResponseCode(400)
            else TestBackend.defaultAnswer(req)
        }
        val first = LinkRecorder()
        startSdk { ValneRiaLib.setDeepLinkListener(first) }
        eventually { store.getDeferredAttempts() == 5 }
        assertEquals(1, deferredAsks().size)

        TestBackend.reset() // a new process on the same files
        val links = LinkRecorder()
        startSdk { ValneRiaLib.setDeepLinkListener(links) }
        eventually { links.results.isNotEmpty() }
        val r = links.results.single()
        assertTrue(r.isDeferred && !links.offMain && first.results.isEmpty())
        assertEquals(DeepLinkStatus.NOT_FOUND, r.status)
        assertTrue(deferredAsks().isEmpty())
    }

    // Without GAID or tok the lookup waits no longer than its bound, then asks with neither; that unqualified
    // miss is counted but closes nothing and delivers nothing.
    @Test fun lookupWithoutIdentifiersAsksAfterItsBoundAndStaysOpen() {
        val links = LinkRecorder()
        startSdk { ValneRiaLib.setDeepLinkListener(links) }
        val store = PreferencesStore(RuntimeEnvironment.getApplication())
        eventually { store.getDeferredAttempts() == 1 }
        val ask = deferredAsks().single().requestUrl!!
        assertNull(ask.queryParameter("advertising_id") ?: ask.queryParameter("token"))
        assertTrue(links.results.isEmpty() && !store.isDeferredAnswered())
    }

    // A tok stored while the install pipeline runs (as the referrer's is) is used by the waiting lookup; its
    // 404 is then a qualified, conclusive answer and closes as NOT_FOUND.
    @Test fun tokenStoredDuringTheWaitIsAskedAndItsMissClosesAsNotFound() {
        val store = PreferencesStore(RuntimeEnvironment.getApplication())
        TestBackend.answer = { req ->
            if (req.path == "/event" && req.json()["event_name"].asString == "app_install") store.setDeferredToken("tok-1")
            TestBackend.defaultAnswer(req)
        }
        val links = LinkRecorder()
        startSdk { ValneRiaLib.setDeepLinkListener(links) }
        eventually { links.results.isNotEmpty() }
        assertEquals(DeepLinkStatus.NOT_FOUND, links.results.single().status)
        assertEquals("tok-1", deferredAsks().single().requestUrl!!.queryParameter("token"))
    }

    private fun deferredAsks() = TestBackend.received.filter { it.path!!.startsWith("/deferred-deeplink") }
}
