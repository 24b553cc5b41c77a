/*
 * Exercises the SDK's delivery of queued events and clicks against TestBackend. It covers one
 * request at a time per queue, retries of transient answers, dropping of rejected ones, the queue
 * limit, ValneRiaApiService's classification of responses, DeliveryLoop's backoff, restoring
 * queues in a new ValneRiaSDK, and server-directed opt-out. Tests steer the backend by replacing
 * TestBackend.answer with a lambda that picks a response by path or event name and falls back to
 * defaultAnswer. A restart is a second ValneRiaSDK on the same app, built after the first one's
 * sdkScope is cancelled, so it can only learn from what was written to disk.
 */
package com.valneria.sdk.core

import android.content.Intent
import android.net.Uri
import com.valneria.sdk.core.delivery.BackoffPolicy
import com.valneria.sdk.core.delivery.BackoffProfile
import com.valneria.sdk.core.delivery.DeliveryLoop
import com.valneria.sdk.core.network.SendOutcome
import com.valneria.sdk.core.network.ValneRiaApiService
import com.valneria.sdk.utils.Constants
import java.io.File
import java.io.IOException
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Delivery of the queues, retries, restore after a restart, server-directed opt-out. */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its pid dq_net is what clicks() filters on; n=3 is checked to come back unchanged after a
     * restart.
     */
    private val clickLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://go.rightlink.me/x?pid=dq_net&c=spring&n=3"))

    @Before fun setUp() { TestBackend.reset() }

    private fun libSdk() = TestBackend.libSdk()!!

    private fun startLib() = TestBackend.startLib()

    /**
     * Only /event bodies are read for event_name; other paths give null, so the answer lambdas
     * fall through to their other branches.
     */
    private fun eventName(req: RecordedRequest) = if (req.path == "/event") req.json()["event_name"].asString else null

    /** This class's clicks: a request still in flight from an earlier test may arrive late. */
    private fun clicks() = TestBackend.clicks().filter { it["pid"]?.asString == "dq_net" }

    /**
     * A 503 asking for a 600000 ms wait, so a click answered this way is not retried during the
     * test.
     */
    private fun held() = MockResponse().setResponseCode(503).setBody("""{"retry_in_ms":600000}""")

    /**
     * Passes a recording listener to the call and waits for either outcome; it returns the error
     * code, or null if the call succeeded.
     */
    private fun refused(call: (ValneRiaRequestListener) -> Unit): Int? {
        val l = RecordingListener()
        call(l)
        eventually { l.errorCode != null || l.succeeded }
        return l.errorCode
    }

    @Test fun deliverySendsOneHeadAtATimeRetriesTransientAndDropsRejected() {
        val arrivals = CopyOnWriteArrayList<String>()
        // arrivals records only e0 to e2, in the order the backend sees them.
        TestBackend.answer = { req ->
            val name = eventName(req)?.takeIf { it in setOf("e0", "e1", "e2") }?.also { arrivals.add(it) }
            when {
                // The first e0 gets a 503 with a 50 ms server wait, so e0 arrives twice before e1
                // is sent: the head is retried before the next event goes out.
                name == "e0" && arrivals.size == 1 -> MockResponse().setResponseCode(503).setBody("""{"retry_in_ms":50}""")
                // A 400 drops e1 for good, so it arrives once and e2 follows.
                name == "e1" -> MockResponse().setResponseCode(400)
                // Only the first click is answered 404.
                req.path!!.startsWith("/click/") && clicks().size == 1 -> MockResponse().setResponseCode(404)
                else -> TestBackend.defaultAnswer(req)
            }
        }
        startLib()
        listOf("e0", "e1", "e2").forEach { ValneRiaLib.trackEvent(it) }
        eventually { "e2" in arrivals }
        assertEquals(listOf("e0", "e0", "e1", "e2"), arrivals)
        // A rejected click is dropped too: the next arrival is the second click.
        repeat(2) { ValneRiaLib.handleAppLinkIntent(clickLink) }
        eventually { clicks().size == 2 }
        // Different click_uuid values show the second arrival is a new click, not a retry of the
        // rejected one.
        assertTrue(clicks()[0]["click_uuid"] != clicks()[1]["click_uuid"])
    }

    @Test fun fullEventQueueAnswersQueueFull() {
        ValneRiaLib.initSdk(app, "dev-key")
        // Without start nothing is sent, so these hundred events stay queued and the next
        // trackEvent is refused with QUEUE_FULL.
        repeat(100) { ValneRiaLib.trackEvent("fill") }
        assertEquals(RequestError.QUEUE_FULL.code, refused { ValneRiaLib.trackEvent("overflow", emptyMap(), it) })
    }

    @Test fun apiServiceClassifiesAnswers() = runBlocking {
        TestBackend.answer = { req ->
            when (req.path!!.substringAfterLast('/')) {
                "ok" -> MockResponse().setBody("""{"opt_out":true}""")
                "empty" -> MockResponse().setResponseCode(204)
                "busy" -> MockResponse().setResponseCode(429)
                "down" -> MockResponse().setResponseCode(503).setBody("""{"retry_in_ms":70}""")
                "bad" -> MockResponse().setResponseCode(400)
                "gone" -> MockResponse().setResponseCode(404)
                else -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            }
        }
        val api = ValneRiaApiService()
        // The last path segment is the click id, which the answer lambda switches on.
        suspend fun send(id: String) = api.sendClick(id, mapOf("n" to 1))
        assertEquals(SendOutcome.Success::class, send("ok")::class)
        assertEquals(true, send("ok").envelope?.optOut)
        // A 204 is still Success; with no body, the envelope is null.
        assertEquals(SendOutcome.Success(null), send("empty"))
        // 429 and 503 are transient, while 400 and 404 are permanent; a 503's retry_in_ms is
        // parsed into the envelope.
        assertEquals(429, (send("busy") as SendOutcome.TransientFailure).code)
        val down = send("down") as SendOutcome.TransientFailure
        assertEquals(503 to 70L, down.code to down.envelope?.retryInMs)
        assertEquals(400, (send("bad") as SendOutcome.PermanentFailure).code)
        assertEquals(404, (send("gone") as SendOutcome.PermanentFailure).code)
        // A connection dropped after the request is transient, with no HTTP code and the
        // IOException kept as the error.
        val io = send("cut") as SendOutcome.TransientFailure
        assertEquals(null, io.code)
        assertTrue(io.error is IOException)
    }

    /** A server wait replaces the backoff and counts no retry; a plain 5xx backs off and counts one. */
    @Test fun serverRetryInMsOverridesBackoffAndCountsNoRetry() {
        val calls = CopyOnWriteArrayList<Long>()
        // Scripted answers for the first three head calls: a 400 ms server wait, a retry with no
        // server wait, then done.
        val outcomes = listOf(
            DeliveryLoop.HeadOutcome.RetryLater("h", BackoffProfile.CLICK, 400),
            DeliveryLoop.HeadOutcome.RetryLater("h", BackoffProfile.CLICK, null),
            DeliveryLoop.HeadOutcome.HeadDone
        )
        // Each head call records its time and returns the next scripted outcome, or QueueEmpty
        // once the script runs out.
        val loop = DeliveryLoop(CoroutineScope(Dispatchers.IO), "t", { true }, { true }, {
            calls.add(System.nanoTime())
            outcomes.getOrElse(calls.size - 1) { DeliveryLoop.HeadOutcome.QueueEmpty }
        })
        loop.trigger()
        // Four calls: the three scripted outcomes plus the QueueEmpty that ends the run.
        eventually { calls.size == 4 }
        // Converted from nanoseconds, the gap before the second call is at least the 400 ms server
        // wait.
        assertTrue((calls[1] - calls[0]) / 1_000_000 >= 400)

        val retryCounts = CopyOnWriteArrayList<Int>()
        ValneRiaLib.initSdk(app, "dev-key")
        val me = ValneRiaLib.getValneRiaDeviceId()
        TestBackend.answer = { req ->
            if (eventName(req) == "app_install" && req.json()["valneria_device_id"].asString == me) {
                retryCounts.add(req.json()["retry_count"].asInt)
                when (retryCounts.size) {
                    1 -> MockResponse().setResponseCode(503).setBody("""{"retry_in_ms":50}""")
                    2 -> MockResponse().setResponseCode(500)
                    else -> TestBackend.defaultAnswer(req)
                }
            } else TestBackend.defaultAnswer(req)
        }
        startLib()
        eventually { retryCounts.size == 3 }
        // retry_count stays 0 after the server-timed 503 and rises to 1 after the plain 500, so
        // the third send carries 1.
        assertEquals(listOf(0, 0, 1), retryCounts)

        // A seeded Random makes the jittered waits repeatable.
        val r = Random(1)
        // Attempt 0 waits nothing; each later range spans a factor of two for its attempt number
        // and profile.
        assertEquals(0L, BackoffPolicy.waitingTimeMs(0, BackoffProfile.STANDARD, r))
        assertTrue(BackoffPolicy.waitingTimeMs(3, BackoffProfile.STANDARD, r) in 240_000L until 480_000L)
        assertTrue(BackoffPolicy.waitingTimeMs(60, BackoffProfile.CLICK, r) in 1_800_000L until 3_600_000L)
    }

    @Test fun queuedEventAndClickSurviveRestart() {
        // Clicks get the long server wait, so the click is still queued when the first instance is
        // cancelled.
        TestBackend.answer = { req -> if (req.path!!.startsWith("/click/")) held() else TestBackend.defaultAnswer(req) }
        val old = ValneRiaSDK(app, "dev-key")
        old.setConsentData(ValneRiaConsent.forGDPRUser(true, true, false))
        old.trackEvent("kept", mapOf("level" to 7, "ratio" to 0.5), null)
        old.handleAppLinkIntent(clickLink)
        // Waits until the click was attempted and the event was written to the buffer file, so
        // both are on disk before the cancel.
        eventually { clicks().isNotEmpty() && File(app.filesDir, Constants.EVENT_BUFFER_FILE_NAME).readText().contains("kept") }
        // Cancelling sdkScope ends the old instance's work without stop().
        old.sdkScope.cancel()
        val before = clicks().size

        TestBackend.answer = TestBackend::defaultAnswer
        // The restored click is sent by this new instance before start is called; the event waits
        // for start below.
        val sdk = ValneRiaSDK(app, "dev-key")
        eventually { clicks().size > before }
        // The same click_uuid, n and timestamp show the restored click is the stored record, not
        // rebuilt.
        assertEquals(clicks()[0]["click_uuid"], clicks().last()["click_uuid"])
        assertEquals("3", clicks().last()["n"].asString)
        assertEquals(clicks()[0]["timestamp"].asString, clicks().last()["timestamp"].asString)
        val startedAt = System.currentTimeMillis()
        sdk.start(null)
        eventually { TestBackend.event("kept") != null }
        val body = TestBackend.event("kept")!!
        // sent_at is at least the time start was called, so it is stamped at sending, not at
        // tracking.
        assertTrue(body["sent_at"].asLong >= startedAt)
        assertEquals("7", body["event_value"].asJsonObject["level"].asString)
        assertEquals(0.5, body["event_value"].asJsonObject["ratio"].asDouble, 0.0)
        // The event values and the consent set on the old instance both survive the restore.
        assertEquals(false, body["consent_data"].asJsonObject["manual"].asJsonObject["ad_storage_enabled"].asBoolean)
        sdk.stop()
        sdk.sdkScope.cancel()
    }

    @Test fun optOutInEventResponseDropsQueuesAndRefusesTracking() {
        TestBackend.answer = { req ->
            when {
                // Every /event answer carries opt_out, so the first event sent after start turns
                // tracking off.
                req.path == "/event" -> MockResponse().setBody("""{"opt_out":true}""")
                req.path!!.startsWith("/click/") -> held()
                else -> TestBackend.defaultAnswer(req)
            }
        }
        ValneRiaLib.initSdk(app, "dev-key")
        ValneRiaLib.trackEvent("first")
        ValneRiaLib.trackEvent("second")
        ValneRiaLib.handleAppLinkIntent(clickLink)
        eventually { clicks().isNotEmpty() }
        val sdk = libSdk()
        ValneRiaLib.start()
        // Opt-out empties both the event and click buffers.
        eventually { sdk.isOptedOut && sdk.eventBuffer.size() + sdk.clickBuffer.size() == 0 }
        assertEquals(RequestError.STOP_TRACKING.code, refused { ValneRiaLib.trackEvent("after", emptyMap(), it) })
        ValneRiaLib.stop()
        // stop followed by start is refused too, so restarting does not undo the opt-out.
        assertEquals(RequestError.STOP_TRACKING.code, refused { ValneRiaLib.start(it) })
        ValneRiaLib.handleAppLinkIntent(clickLink)
        // A click handled after opt-out is not queued.
        assertEquals(0, sdk.clickBuffer.size())
        // Only one event from this device reached the backend; the opt-out in its answer dropped
        // everything queued behind it.
        assertEquals(1, TestBackend.events().count { it["valneria_device_id"].asString == ValneRiaLib.getValneRiaDeviceId() })
    }

    /** An opt-out in a click answer drops the waiting events too, and holds after a restart. */
    @Test fun optOutFromClickAnswerPersistsAcrossRestart() {
        // Click answers carry opt_out, while events get default answers.
        TestBackend.answer = { req -> if (req.path!!.startsWith("/click/")) MockResponse().setBody("""{"opt_out":true}""") else TestBackend.defaultAnswer(req) }
        val old = ValneRiaSDK(app, "dev-key")
        old.trackEvent("waiting", emptyMap(), null)
        old.handleAppLinkIntent(clickLink)
        eventually { old.isOptedOut && old.eventBuffer.size() == 0 }
        // The emptied buffer is also written to its file as an empty JSON array, so a new instance
        // restores nothing.
        eventually { File(app.filesDir, Constants.EVENT_BUFFER_FILE_NAME).readText() == "[]" }
        old.sdkScope.cancel()

        val sdk = ValneRiaSDK(app, "dev-key")
        // A new instance on the same files refuses start and trackEvent with STOP_TRACKING, so the
        // opt-out was persisted.
        assertEquals(RequestError.STOP_TRACKING.code, refused { sdk.start(it) })
        assertEquals(RequestError.STOP_TRACKING.code, refused { sdk.trackEvent("later", emptyMap(), it) })
        sdk.handleAppLinkIntent(clickLink)
        assertEquals(0, sdk.eventBuffer.size() + sdk.clickBuffer.size())
        // No event from this device reached the backend at any point.
        assertEquals(0, TestBackend.events().count { it["valneria_device_id"].asString == sdk.getValneRiaDeviceId() })
        sdk.sdkScope.cancel()
    }
}
