/*
 * An example host app for the ValneRia SDK, run under Robolectric (the Android host here) against the
 * backend stand-in in stubs/, which must already be running (see README.md). It makes the calls an app
 * makes, prints each listener answer and each delivered deep link, waits (bounded) until they are all
 * in, and ends. The SDK finds the stand-in through the system property valneria.baseUrl.
 */
package com.valneria.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.valneria.sdk.core.ASAdRevenueData
import com.valneria.sdk.core.ASMediationNetwork
import com.valneria.sdk.core.ValneRiaConsent
import com.valneria.sdk.core.ValneRiaLib
import com.valneria.sdk.core.ValneRiaRequestListener
import com.valneria.sdk.core.deeplink.DeepLinkListener
import com.valneria.sdk.core.deeplink.DeepLinkResult
import com.valneria.sdk.utils.Constants
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleApp {
    private val answers = CopyOnWriteArrayList<String>()
    private val deepLinks = CopyOnWriteArrayList<DeepLinkResult>()

    /** A listener that prints its answer and remembers that it came. */
    private fun listener(call: String) = object : ValneRiaRequestListener {
        override fun onSuccess() = answer("$call -> onSuccess")
        override fun onError(code: Int, error: String) = answer("$call -> onError($code, $error)")
        private fun answer(line: String) { println("[example] $line"); answers.add(line) }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        giveTheDeviceInternet(app)
        val origin = System.getProperty("valneria.baseUrl")!!.trimEnd('/') // e.g. http://127.0.0.1:8080
        println("[example] backend at $origin")

        ValneRiaLib.initSdk(app, "DEV_KEY_1")
        ValneRiaLib.setDebugLog(true) // the SDK's log goes to Logcat (read below); -Dexample.logcat=true prints it
        if (System.getProperty("example.logcat") == "true") ShadowLog.stream = System.out
        ValneRiaLib.setDeepLinkListener(object : DeepLinkListener {
            override fun onDeepLinking(result: DeepLinkResult) {
                println("[example] deep link ${result.status} deferred=${result.isDeferred} ${result.uri} ${result.queryParams}")
                deepLinks.add(result)
            }
        })
        ValneRiaLib.setBrandedDomains(listOf(Uri.parse(origin).host!!))
        ValneRiaLib.setCustomerUserId("customer-42")
        ValneRiaLib.setConsentData(ValneRiaConsent.forGDPRUser(true, true, true))
        // The app was opened by a long link (template id + pid + c) on a branded domain.
        ValneRiaLib.handleAppLinkIntent(view("$origin/7?pid=example_link&c=spring&deep_link_value=shop"))
        ValneRiaLib.start(listener("start"))
        // Until the install flow's app_open is out, the SDK keeps a new link's click for that app_open.
        waitFor("start, the launch link, app_install and app_open") {
            answers.size >= 1 && deepLinks.size >= 1 && delivered("Event delivered: app_open") >= 1
        }

        ValneRiaLib.trackEvent("level_up", mapOf("level" to 7), listener("trackEvent level_up"))
        ValneRiaLib.trackPurchase("gems_100", 4.99, "USD", "purchase-token-1", listener("trackPurchase"))
        ValneRiaLib.logAdRevenue(
            ASAdRevenueData("example_network", ASMediationNetwork.APPLOVIN_MAX, "USD", 0.02),
            mapOf("placement" to "level_end")
        )

        // Later a short link that the stand-in knows, resolved at its own origin.
        ValneRiaLib.handleAppLinkIntent(view("$origin/s0123456789abcd"))
        waitFor("short link") { deepLinks.size >= 2 }

        val pushHandled = ValneRiaLib.handlePushNotification(
            mapOf("as_push_link" to "$origin/7?pid=example_push&c=summer")
        )
        println("[example] handlePushNotification -> $pushHandled")
        waitFor("push deep link") { deepLinks.size >= 3 }

        println("[example] getValneRiaDeviceId -> ${ValneRiaLib.getValneRiaDeviceId()}")
        // A listener's onSuccess means "queued". Events go out one at a time in order, so once the SDK's
        // debug log (Logcat) says this last one was delivered, the earlier ones went out too.
        ValneRiaLib.trackEvent("example_done", emptyMap(), listener("trackEvent example_done"))
        waitFor("events and clicks to go out") {
            delivered("Event delivered: example_done") == 1 && delivered("S2S click delivered") >= 3
        }
        val events = sdkLog().filter { it.startsWith("Event delivered") }.map { it.substringAfter(": ").substringBefore(" ") }
        println("[example] the SDK's log says delivered: events $events, ${delivered("S2S click delivered")} clicks")
        println("[example] done: ${answers.size} listener answers, ${deepLinks.size} deep links")
    }

    /** The SDK's Logcat lines (Robolectric keeps them); with setDebugLog(true) they report each delivery. */
    private fun sdkLog(): List<String> = ShadowLog.getLogsForTag(Constants.LOG_TAG).map { it.msg }

    private fun delivered(prefix: String) = sdkLog().count { it.startsWith(prefix) }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Under Robolectric the device has no network until one is given. */
    private fun giveTheDeviceInternet(app: android.app.Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper until [done] holds; gives up after 15 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer for $what within 15 s; is the stand-in running?" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
