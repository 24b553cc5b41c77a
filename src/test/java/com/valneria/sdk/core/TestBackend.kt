package com.valneria.sdk.core

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The backend for the tests: one MockWebServer for the whole run, which the SDK reaches through
 * the `valneria.baseUrl` setting. It accepts every key and records every request.
 */
object TestBackend {
    private val server = MockWebServer()
    val received = CopyOnWriteArrayList<RecordedRequest>()

    /** How the server answers; [reset] puts back [defaultAnswer]. */
    @Volatile var answer: (RecordedRequest) -> MockResponse = ::defaultAnswer

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received.add(request)
                return answer(request)
            }
        }
        server.start()
        System.setProperty("valneria.baseUrl", server.url("/").toString())
    }

    /** scheme://host:port of the server, for links that the SDK resolves at their own origin. */
    val origin: String get() = server.url("/").toString().trimEnd('/')

    fun defaultAnswer(request: RecordedRequest): MockResponse = when {
        request.path!!.startsWith("/validate-api-key") -> MockResponse().setBody("""{"isValid":true}""")
        request.path!!.startsWith("/deferred-deeplink") -> MockResponse().setResponseCode(404)
        request.path!!.startsWith("/api/v1/short-links/") -> MockResponse().setResponseCode(404)
        else -> MockResponse().setBody("{}")
    }

    /**
     * Drops the earlier test's SDK and requests, answers as [defaultAnswer] again, and gives the
     * device a network with Internet access.
     */
    fun reset() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The earlier SDK's requests still under way are cancelled, so they don't reach this test.
        libSdk()?.let { it.stop(); it.sdkScope.cancel() }
        instance.set(ValneRiaLib, null)
        answer = ::defaultAnswer
        received.clear()
    }

    private val instance = ValneRiaLib::class.java.getDeclaredField("valneRiaSDK").apply { isAccessible = true }

    /** The SDK that ValneRiaLib holds, if initSdk ran. */
    fun libSdk(): ValneRiaSDK? = instance.get(ValneRiaLib) as ValneRiaSDK?

    /** initSdk (ignored when it already ran) and start, waiting for start's onSuccess. */
    fun startLib() {
        ValneRiaLib.initSdk(RuntimeEnvironment.getApplication(), "dev-key")
        val started = RecordingListener()
        ValneRiaLib.start(started)
        eventually { started.succeeded }
    }

    /** Bodies of the events received so far, as JSON. */
    fun events(): List<JsonObject> = received.filter { it.path == "/event" }.map { it.json() }

    fun event(name: String): JsonObject? = events().firstOrNull { it["event_name"].asString == name }

    fun clicks(): List<JsonObject> = received.filter { it.path!!.startsWith("/click/") }.map { it.json() }
}

fun RecordedRequest.json(): JsonObject = JsonParser.parseString(body.clone().readUtf8()).asJsonObject

/** Runs the main looper until [check] holds, failing after [timeoutMs]. */
fun eventually(timeoutMs: Long = 8_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A listener that records what it heard. */
class RecordingListener : ValneRiaRequestListener {
    @Volatile var succeeded = false
    @Volatile var errorCode: Int? = null

    override fun onSuccess() { succeeded = true }
    override fun onError(code: Int, error: String) { errorCode = code }
}
