package com.valneria.sdk.core.attribution

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.valneria.sdk.core.persistence.PreferencesStore
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

import java.net.URLDecoder
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads and classifies the Play Install Referrer, once per install.
 *
 * When the retries end without a referrer, the install is booked as organic,
 * unless an attempt threw or a read failed after the bind answered: then the
 * failure is counted with [PreferencesStore.recordReferrerReadFailure] and the
 * install stays unsent (the failure is rethrown) until the third such launch.
 */
object InstallReferrerManager {

    /**
     * Test seam: when set, the default client factory of
     * [checkInstallReferrer] uses it instead of building a real client.
     */
    @VisibleForTesting
    internal var clientOverride: ((Context) -> InstallReferrerClient)? = null

    /** Setup codes that are worth another attempt. */
    private val RETRYABLE_RESPONSES = setOf(
        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
    )

    /**
     * What one connection attempt came back with.
     */
    internal sealed class ReadAttempt {
        class Raw(
            val referrer: String,
            val clickTime: Long,
            val installTime: Long,
            val attested: Map<String, String>,
        ) : ReadAttempt()
        /** Constructing or connecting the client threw. */
        class Threw(val cause: Throwable) : ReadAttempt()
        /** The bind answered OK, but reading the details failed. */
        object ReadFailed : ReadAttempt()
        /** A retryable setup code, a disconnect, a read that could not be
            scheduled, or a timed-out attempt. */
        object Retryable : ReadAttempt()
        /** Setup finished with a code that is not retryable. */
        object Unavailable : ReadAttempt()
    }

    /**
     * Connects one client and reads the referrer once. Resumes with the
     * first outcome; the client is closed on every path.
     */
    private suspend fun connectAndRead(
        newClient: () -> InstallReferrerClient,
        readExecutor: Executor,
        prefsStore: PreferencesStore,
    ): ReadAttempt {
        // Building the client may itself throw.
        val client = try {
            newClient()
        } catch (e: Throwable) {
            ASLogger.error("Referrer client construction failed: ${e.message}")
            // Threw goes through the same backoff as Retryable, and its cause is kept for
            // surrender.
            return ReadAttempt.Threw(e)
        }

        return suspendCancellableCoroutine { cont ->
            // Only the first outcome resumes the coroutine; late or repeated
            // callbacks are dropped.
            val settled = AtomicBoolean(false)
            // Every path ends in settle, and the compare-and-set lets only the first outcome
            // through. When a disconnect races a finished read, whichever settles first is kept.
            val settle: (ReadAttempt) -> Unit = { attempt ->
                if (settled.compareAndSet(false, true) && cont.isActive) cont.resume(attempt)
            }
            // A timeout cancels the coroutine; this closes the bind that would otherwise stay
            // open.
            cont.invokeOnCancellation { closeQuietly(client) }

            try {
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        try {
                            if (!cont.isActive) {
                                // The caller has already given up on this attempt.
                                closeQuietly(client)
                                return
                            }

                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK ->
                                    readOffMain(client, readExecutor, prefsStore, settle)
                                in RETRYABLE_RESPONSES -> {
                                    ASLogger.warn("Referrer API not ready, code: $responseCode")
                                    closeQuietly(client)
                                    settle(ReadAttempt.Retryable)
                                }
                                else -> {
                                    ASLogger.warn("Referrer API failed, code: $responseCode")
                                    closeQuietly(client)
                                    settle(ReadAttempt.Unavailable)
                                }
                            }
                        } catch (e: Throwable) {
                            // Logged only; the attempt then ends by the caller's timeout.
                            ASLogger.error("Referrer callback failed: ${e.message}")
                        }
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        ASLogger.warn("Referrer service disconnected.")
                        closeQuietly(client)
                        settle(ReadAttempt.Retryable)
                    }
                })
            } catch (e: Throwable) {
                ASLogger.error("Referrer startConnection threw: ${e.message}")
                closeQuietly(client)
                settle(ReadAttempt.Threw(e))
            }
        }
    }

    /**
     * Reads the referrer details on [readExecutor] and settles with the
     * result, closing the client either way.
     */
    private fun readOffMain(
        client: InstallReferrerClient,
        readExecutor: Executor,
        prefsStore: PreferencesStore,
        settle: (ReadAttempt) -> Unit,
    ) {
        try {
            readExecutor.execute {
                val attempt = try {
                    // Reading the details can throw. That becomes ReadFailed, which surrender
                    // counts, unlike Retryable.
                    val response = client.installReferrer
                    // A null referrer becomes empty. It then classifies as Unknown and saves no
                    // token.
                    val rawReferrer = response.installReferrer ?: ""
                    // The deferred token is saved as soon as the referrer is read.
                    saveDeferredToken(prefsStore, rawReferrer)
                    ReadAttempt.Raw(
                        rawReferrer,
                        response.referrerClickTimestampSeconds,
                        response.installBeginTimestampSeconds,
                        readAttestedFields(response),
                    )
                } catch (e: Throwable) {
                    ASLogger.error("Referrer read failed: ${e.message}")
                    ReadAttempt.ReadFailed
                }
                // The client is closed before settling, on success and on failure alike.
                closeQuietly(client)
                settle(attempt)
            }
        } catch (e: Throwable) {
            // A rejected task settles now instead of waiting for the timeout.
            ASLogger.error("Referrer read could not be scheduled")
            closeQuietly(client)
            // Settled as Retryable rather than ReadFailed, so an executor rejection is not counted
            // as a launch failure.
            settle(ReadAttempt.Retryable)
        }
    }

    /**
     * Ends the connection, ignoring any failure.
     */
    private fun closeQuietly(client: InstallReferrerClient) {
        try {
            client.endConnection()
        } catch (e: Throwable) {
            // Ignored: the connection may already be gone.
        }
    }

    /**
     * Server-side timestamps, install version and the Instant flag, each
     * read on its own so that a failing getter only drops its field.
     * Non-positive timestamps, blank versions and a false flag are left out.
     */
    private fun readAttestedFields(response: ReferrerDetails): Map<String, String> {
        val attested = mutableMapOf<String, String>()
        // Each getter is wrapped on its own, so one failing getter drops only its field.
        runCatching { response.referrerClickTimestampServerSeconds }.getOrNull()
            ?.takeIf { it > 0 }?.let { attested["click_time_server"] = it.toString() }
        runCatching { response.installBeginTimestampServerSeconds }.getOrNull()
            ?.takeIf { it > 0 }?.let { attested["install_time_server"] = it.toString() }
        runCatching { response.installVersion }.getOrNull()
            ?.takeIf { it.isNotBlank() }?.let { attested["install_version"] = it }
        // Only a true flag is written, as "true". A false flag or a failing getter leaves the key
        // out.
        runCatching { response.googlePlayInstantParam }.getOrNull()
            ?.let { "true".takeIf { _ -> it } }?.let { attested["google_play_instant"] = it }
        return attested
    }

    /**
     * Builds the diagnostics map from one raw referrer.
     *
     * A failed read never reaches here.
     *
     * @return The parsed parameters with the timestamps, `as_status` and
     *         `referrer_api` from the first matching source (link `src`, Meta
     *         payload, Google Ads click id, TikTok click id), then the raw
     *         referrer and the attested fields.
     */
    private fun classifyReferrer(
        rawReferrer: String,
        clickTime: Long,
        installTime: Long,
        attested: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        val params = parseReferrer(rawReferrer).toMutableMap()
        // Taken before the timestamps are added, because from the next line on the map is never
        // empty. It is what separates External from Unknown.
        val wasEmpty = params.isEmpty()

        // These keys, and the later http_referrer and attested keys, overwrite any parsed
        // parameter of the same name.
        params["click_time"] = clickTime.toString()
        params["install_time"] = installTime.toString()
        params["is_first_launch"] = "true"

        when {
            // A missing src is null, and the nullable equals yields false rather than throwing.
            params["src"].equals("shortlink.example", ignoreCase = true) -> {
                params["as_status"] = "Non-organic"
                params["referrer_api"] = "google"
            }
            // Conditions run in order, so a matching src skips this call. When the call matches,
            // it also writes the Meta payload fields into params.
            tryExtractMetaEncryptedPayload(params) -> {
                params["as_status"] = "Non-organic"
                params["referrer_api"] = "meta"
            }
            GoogleClickIdValidator.hasValidClickId(params) -> {
                params["as_status"] = "Non-organic"
                params["referrer_api"] = "google_ads"
                ASLogger.debug("Google Ads referrer: detected gclid/gbraid")
            }
            TikTokClickIdValidator.hasValidClickId(params) -> {
                params["as_status"] = "Non-organic"
                params["referrer_api"] = "tiktok"
                ASLogger.debug("TikTok Ads referrer: detected ttclid")
            }
            !wasEmpty -> {
                params["as_status"] = "External"
                params["referrer_api"] = "google"
            }
            else -> {
                params["as_status"] = "Unknown"
                params["referrer_api"] = "google"
            }
        }

        params["http_referrer"] = rawReferrer
        params.putAll(attested)
        return params
    }

    /**
     * Persists the deferred-deep-link token, if the referrer carries a
     * well-formed `tok` parameter. Failures are logged, not thrown.
     */
    private fun saveDeferredToken(prefsStore: PreferencesStore, rawReferrer: String) {
        if (rawReferrer.isBlank()) return
        try {
            // parseReferrer already decodes the value.
            val token = parseReferrer(rawReferrer)["tok"]
            // Only a token matching the format is stored; other values are dropped without a log.
            if (token != null && Constants.REFERRER_TOKEN_FORMAT.matches(token)) {
                prefsStore.setDeferredToken(token)
            }
        } catch (e: Throwable) {
            ASLogger.warn("Referrer token could not be saved: ${e.message}")
        }
    }

    private fun parseReferrer(raw: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        for (pair in raw.split("&")) {
            val idx = pair.indexOf('=')
            // Pairs without '=' or with an empty key, such as "flag" or "=x", are skipped. Only
            // the first '=' splits, so "k=a=b" maps k to "a=b".
            if (idx > 0) {
                val key = safeUrlDecode(pair.substring(0, idx))
                // The first occurrence of a key wins: "k=1&k=2" keeps k=1. Keys are decoded before
                // the check, so an encoded duplicate also loses.
                if (!result.containsKey(key)) {
                    val value = pair.substring(idx + 1)
                    result[key] = safeUrlDecode(value)
                }
            }
        }
        return result
    }

    private fun safeUrlDecode(value: String): String {
        return try {
            // This also turns '+' into a space. A malformed escape such as "%zz" throws, and the
            // undecoded text is kept.
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Exception) {
            value
        }
    }

    private fun tryExtractMetaEncryptedPayload(referrerMap: MutableMap<String, String>): Boolean {
        val payload = MetaReferrerPayloadExtractor.extractFromReferrerMap(referrerMap)
            ?: return false
        referrerMap["meta_referrer_encrypted_data"] = payload.data
        referrerMap["meta_referrer_nonce"] = payload.nonce
        ASLogger.debug("Meta referrer: extracted encrypted payload")
        return true
    }

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Reads the install referrer for this install, unless it was already sent.
     *
     * Each attempt has 5 seconds. Retryable outcomes are retried up to three
     * times with backoff `1s → 2s → 4s`; a second timed-out attempt ends the
     * retries. When a referrer is read, [onInstallReferrerData] receives the
     * diagnostics map. Otherwise nothing is delivered; if an attempt threw or
     * a read failed, the failure is counted and rethrown until the third such
     * launch.
     *
     * @param context Used for the preferences and to build the default client.
     * @param onInstallReferrerData Receives the diagnostics map. Always writes
     *                `as_status` (one of `Non-organic`, `External`, `Unknown`) and
     *                sets `is_first_launch="true"`. When a referrer was present,
     *                merges the parsed `key=value` params.
     * @param newClient Factory for the Play client.
     * @param readExecutor Where the referrer details are read. Defaults to
     *                `Dispatchers.IO`'s executor.
     */
    suspend fun checkInstallReferrer(
        context: Context,
        onInstallReferrerData: (Map<String, String>) -> Unit,
        newClient: () -> InstallReferrerClient = {
            clientOverride?.invoke(context)
                ?: InstallReferrerClient.newBuilder(context).build()
        },
        readExecutor: Executor = Dispatchers.IO.asExecutor(),
    ) {
        val prefsStore = PreferencesStore(context)

        // Checked once, before any connection is made.
        if (prefsStore.hasSentInstall()) {
            ASLogger.debug("InstallReferrer already sent — skipping.")
            return
        }

        var basicFailures = 0
        var timeouts = 0
        var lastFailureCause: Throwable? = null
        // Set when a read failed after the bind answered.
        var readFailed = false

        while (true) {
            var timedOut = false
            // connectAndRead never returns null, so null here means the 5000 ms ran out. The
            // cancellation closes the client through invokeOnCancellation.
            val attempt = withTimeoutOrNull(Constants.GPIR_CONNECT_ATTEMPT_TIMEOUT_MS) {
                connectAndRead(newClient, readExecutor, prefsStore)
            } ?: run {
                timedOut = true
                ASLogger.warn("Referrer read timed out — Play never answered the bind")
                ReadAttempt.Retryable
            }

            // Two timed-out attempts end the retries.
            if (timedOut && ++timeouts >= Constants.GPIR_CONNECT_MAX_TIMEOUTS) {
                // Reached on the second timeout even if fewer than three retries ran. The first
                // timeout falls through as Retryable and backs off, so two timeouts in a row take
                // about 5 + 1 + 5 = 11 s.
                surrender(
                    lastFailureCause,
                    readFailed,
                    prefsStore,
                    "Referrer bind unanswered $timeouts times",
                )
                return
            }

            // Kept across later attempts, so a throw or failed read earlier in the loop still
            // decides surrender even when the last attempt only timed out or was retryable.
            when (attempt) {
                is ReadAttempt.Threw -> lastFailureCause = attempt.cause
                is ReadAttempt.ReadFailed -> readFailed = true
                else -> {}
            }

            if (attempt is ReadAttempt.Raw) {
                val diagnostics = classifyReferrer(
                    attempt.referrer, attempt.clickTime, attempt.installTime, attempt.attested,
                )
                saveDeferredToken(prefsStore, attempt.referrer)
                onInstallReferrerData(diagnostics)
                return
            }

            // Not retried, because the setup code said the API cannot serve this device.
            if (attempt is ReadAttempt.Unavailable) {
                surrender(
                    lastFailureCause,
                    readFailed,
                    prefsStore,
                    "Referrer API cannot serve this device",
                )
                return
            }

            // Retryable, ReadFailed or Threw: back off and try again, at most three times.
            if (basicFailures >= Constants.GPIR_CONNECT_MAX_RETRIES) {
                surrender(
                    lastFailureCause,
                    readFailed,
                    prefsStore,
                    "Referrer API unreadable after $basicFailures retries",
                )
                return
            }

            // The backoff doubles per retry: 1000 shl 0, 1 and 2 gives 1000, 2000 and 4000 ms.
            // After the third retry basicFailures is 3 and the next failure surrenders, so at most
            // four attempts run.
            val delayMs = Constants.GPIR_CONNECT_RETRY_BASE_MS shl basicFailures
            basicFailures++
            ASLogger.debug("Referrer API unavailable — retry $basicFailures in $delayMs ms")
            delay(delayMs)
        }
    }

    /**
     * Ends the retries without a referrer. Books the install as organic unless
     * an attempt threw an [Exception] or a read failed; then counts the failure
     * and rethrows until the third failing launch.
     */
    private fun surrender(
        lastFailureCause: Throwable?,
        readFailed: Boolean,
        prefsStore: PreferencesStore,
        message: String,
    ) {
        // Only an Exception counts as a throw. A cause that is an Error books the install as
        // organic on its own, yet it is what gets rethrown when a read also failed.
        val threw = lastFailureCause is Exception

        if (!threw && !readFailed) {
            ASLogger.warnInProduction("$message — booking the install as organic")
            return
        }

        val failures = prefsStore.recordReferrerReadFailure()
        // From the third failing launch on, returning normally lets the install go without
        // referrer data.
        if (failures >= Constants.GPIR_READ_FAILURE_MAX_LAUNCHES) {
            ASLogger.warnInProduction("$message — booking the install as organic")
        } else {
            ASLogger.warnInProduction("$message — leaving the install unsent (launch $failures)")
            // The last Threw cause is thrown when there is one. With only a failed read there is
            // no cause, so a ReferrerReadFailedException carries the count.
            throw lastFailureCause ?: ReferrerReadFailedException(failures)
        }
    }

    /**
     * Records that the install was sent, so later calls to
     * [checkInstallReferrer] skip.
     */
    fun markAsSent(context: Context) {
        // After this, checkInstallReferrer returns before connecting.
        val prefsStore = PreferencesStore(context)
        prefsStore.markInstallSent()
    }

}
