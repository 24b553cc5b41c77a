/*
 * Tests start around api key validation: keyAnswers scripts the backend's answers to
 * /validate-api-key and holds them behind a latch, so the test decides when a verdict arrives.
 * Starts are checked while the verdict is pending, after an inconclusive answer that is retried,
 * when repeated, after stop, and on a rejected key. The last test checks ApiKeyVerdict.fromHttp
 * directly on status codes and flags.
 */
package com.valneria.sdk.core

import android.os.Looper
import com.valneria.sdk.core.network.ApiKeyVerdict
import com.valneria.sdk.core.network.ApiKeyVerdict.INVALID
import com.valneria.sdk.core.network.ApiKeyVerdict.UNKNOWN
import com.valneria.sdk.core.network.ApiKeyVerdict.VALID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestBackend.reset()

    /** Answers validate-api-key with [answers] in turn (the last one repeats) once [gate] opens. */
    private fun keyAnswers(vararg answers: MockResponse, gate: CountDownLatch = CountDownLatch(0)): AtomicInteger {
        // Counts validation requests so a test can check how many retries happened.
        val asked = AtomicInteger()
        TestBackend.answer = { req ->
            if (req.path == "/validate-api-key") {
                // Blocks the server's dispatch for up to 10 seconds; the default latch of zero
                // never blocks.
                gate.await(10, TimeUnit.SECONDS)
                // With two answers the calls go 0 to the 500, 1 to the valid body, and every later
                // call to minOf(n, 1) = 1, the valid body again.
                answers[minOf(asked.getAndIncrement(), answers.size - 1)]
            } else TestBackend.defaultAnswer(req)
        }
        return asked
    }

    @Test fun startBeforeTheVerdictIsQueuedThenRunsOnceTheKeyIsValid() {
        val gate = CountDownLatch(1)
        // An inconclusive 500 first: validation is retried with backoff.
        val asked = keyAnswers(MockResponse().setResponseCode(500), MockResponse().setBody("""{"isValid":true}"""), gate = gate)
        ValneRiaLib.initSdk(app, "dev-key")
        val first = RecordingListener()
        ValneRiaLib.start(first)
        // Running the main looper shows that nothing succeeded while validation is still held at
        // the latch.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.succeeded || ValneRiaLib.isStarted())

        gate.countDown()
        eventually { first.succeeded }
        // Two requests: the 500 and then the valid answer, with no further validation after the
        // key is accepted.
        assertEquals(2, asked.get())
        assertNull(first.errorCode)
        assertTrue(ValneRiaLib.isStarted())
        eventually { TestBackend.event("app_open") != null }

        val second = RecordingListener()
        ValneRiaLib.start(second)
        eventually { second.errorCode == RequestError.ALREADY_STARTED.code }

        ValneRiaLib.stop()
        assertFalse(ValneRiaLib.isStarted())
        // An event tracked while stopped is kept and must arrive once the SDK starts again.
        ValneRiaLib.trackEvent("after_stop")
        val again = RecordingListener()
        ValneRiaLib.start(again) // a stopped SDK starts again and delivers what was queued meanwhile
        eventually { again.succeeded && TestBackend.event("after_stop") != null }
    }

    @Test fun rejectedKeyAnswersNoDevKeyAndSendsNothing() {
        // 401 whatever the body says, and a 2xx whose flag is false, both reject the key.
        for (rejection in listOf(MockResponse().setResponseCode(401).setBody("""{"isValid":true}"""),
                                 MockResponse().setBody("""{"isValid":false}"""))) {
            // Each rejection gets a fresh SDK, since reset drops the one before and initSdk then
            // builds a new one.
            TestBackend.reset()
            val gate = CountDownLatch(1)
            keyAnswers(rejection, gate = gate)
            ValneRiaLib.initSdk(app, "bad-key")
            val listener = RecordingListener()
            ValneRiaLib.start(listener)
            gate.countDown()
            eventually { listener.errorCode == RequestError.NO_DEV_KEY.code }
            assertFalse(listener.succeeded || ValneRiaLib.isStarted())
            // A rejected key must not let any event out.
            assertTrue(TestBackend.events().isEmpty())
        }
    }

    @Test fun keyVerdictFromHttp() {
        // A 2xx with a true flag is valid and with a false flag invalid; a missing flag is
        // unknown.
        assertEquals(VALID, ApiKeyVerdict.fromHttp(200, true))
        assertEquals(INVALID, ApiKeyVerdict.fromHttp(204, false))
        assertEquals(UNKNOWN, ApiKeyVerdict.fromHttp(200, null))
        // 401 rejects the key whatever the flag says.
        assertEquals(INVALID, ApiKeyVerdict.fromHttp(401, true))
        assertEquals(INVALID, ApiKeyVerdict.fromHttp(401, null))
        // Every other code listed is inconclusive even with a false flag.
        for (code in listOf(403, 404, 429, 500, 503, 302)) assertEquals(UNKNOWN, ApiKeyVerdict.fromHttp(code, false))
    }
}
