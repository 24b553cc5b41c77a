/*
 * Runs the SDK's attribution and event pipeline. Construction restores the stored state (opt-out,
 * install flag, consent, queued events and clicks) and starts dev-key validation. A start() call
 * that arrives before a verdict is queued and replayed by handleKeyValid. startCore then loads
 * consent, fetches an advertising id, runs the deferred deep-link lookup and the install/app_open
 * pipeline, and watches connectivity. Events and clicks go into file-backed buffers, which two
 * DeliveryLoops drain one head at a time. The loops' canSend gates read shared volatile flags, and
 * stateLock serialises start bookkeeping. A backend opt-out persists, halts both loops and clears
 * both queues.
 */
package com.valneria.sdk.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.valneria.sdk.core.advertising_id_providers.AdvertisingIdManager
import com.valneria.sdk.core.advertising_id_providers.AdvertisingIdProvider
import com.valneria.sdk.core.attribution.AppOpenParamsBuilder
import com.valneria.sdk.core.attribution.BrandedHostMatcher
import com.valneria.sdk.core.attribution.CampaignParamsMapper
import com.valneria.sdk.core.attribution.ClickAttributionManager
import com.valneria.sdk.core.attribution.InstallAttributionOrchestrator
import com.valneria.sdk.core.attribution.MetaDeepLinkParser
import com.valneria.sdk.core.attribution.ShortLinkDetector
import com.valneria.sdk.core.consent.ConsentData
import com.valneria.sdk.core.consent.ConsentPayload
import com.valneria.sdk.core.consent.ConsentRefresher
import com.valneria.sdk.core.consent.ThirdPartySharing
import com.valneria.sdk.core.consent.isAdStorageDisallowed
import com.valneria.sdk.core.consent.isDataUsageDisallowed
import com.valneria.sdk.core.consent.isScopeDeclaredWithoutAnswer
import com.valneria.sdk.core.consent.tcfReadableOnRefresh
import com.valneria.sdk.core.deeplink.DeepLinkDispatcher
import com.valneria.sdk.core.deeplink.DeepLinkListener
import com.valneria.sdk.core.deeplink.DeepLinkResult
import com.valneria.sdk.core.deeplink.DeepLinkStatus
import com.valneria.sdk.core.deeplink.DeferredAnswer
import com.valneria.sdk.core.deeplink.DeferredDeepLinkResolver
import com.valneria.sdk.core.deeplink.DeferredLookup
import com.valneria.sdk.core.deeplink.LinkQuery
import com.valneria.sdk.core.deeplink.StoredDeepLink
import com.valneria.sdk.core.delivery.BackoffPolicy
import com.valneria.sdk.core.delivery.BackoffProfile
import com.valneria.sdk.core.delivery.DeliveryLoop
import com.valneria.sdk.core.lifecycle.ForegroundTracker
import com.valneria.sdk.core.network.ValneRiaApiService
import com.valneria.sdk.core.network.ValneriaInAppEventRequest
import com.valneria.sdk.core.network.ApiKeyVerdict
import com.valneria.sdk.core.network.ApiService
import com.valneria.sdk.core.network.SendOutcome
import com.valneria.sdk.core.network.mapToRequest
import com.valneria.sdk.core.persistence.PreferencesStore
import com.valneria.sdk.core.push.PushNotificationHandler
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import com.valneria.sdk.utils.NetworkMonitor
import com.valneria.sdk.utils.Util
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Main SDK entry point. Coordinates event tracking, click attribution,
 * deeplink resolution, and consent management.
 */
class ValneRiaSDK(
    internal val context: Context,
    private val devKey: String,
    private val apiService: ApiService = ValneRiaApiService()
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, so a crashed
     * lookup does not stop delivery. The exception handler logs uncaught failures from launched
     * coroutines instead of passing them to the thread's default handler.
     */
    internal val sdkScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            ASLogger.error("Uncaught SDK coroutine error: ${throwable.message}")
        }
    )

    // ── Consent State ──
    @Volatile private var consent: ConsentData? = null
    /**
     * Only consulted when Play Services is absent. fetchAdvertisingId then skips the OAID fetch
     * entirely when this is false, and drops an OAID that arrives after it was switched off.
     */
    private var collectOaid: Boolean = true
    /**
     * Three-state flag. startCore reads CMP consent only when it is true. tcfEnabledForRefresh
     * turns a still-null value into true the first time refreshConsent runs.
     */
    private var enableTcfDataCollection: Boolean? = null
    /**
     * Checked in startCore before loading GPP consent, and passed to the consent refresher on
     * every refreshConsent call.
     */
    private var enableGppDataCollection: Boolean = false

    /**
     * Loaded at start when still null and enabled, replaced by refreshConsent, and carried on
     * every event through currentConsentPayload.
     */
    @Volatile private var gppConsent: ConsentData.GPP? = null

    /**
     * Restored in init and replaced by setThirdPartySharing. Null means the app has stated no
     * answer, and it is sent inside the consent payload of events built afterwards.
     */
    @Volatile private var thirdPartySharing: ThirdPartySharing? = null

    // ── State Flags ──
    @Volatile private var isInitialized = false
    /**
     * Set only inside startCore under stateLock and cleared by stop(). Besides gating the event
     * loop, it stops refetchAdvertisingIdIfMissing and the deferred lookup before start.
     */
    @Volatile private var isStarted = false
    /**
     * Set when the backend answers INVALID. It blocks both loops' canSend, and it makes a later
     * start() answer NO_DEV_KEY at once instead of queueing.
     */
    @Volatile private var isKeyRejected = false
    // Sticky once set: restored from storage on every launch.
    @Volatile
    internal var isOptedOut: Boolean = false

    // ── Delivery ──
    internal val eventBuffer = PersistentEventBuffer(context.filesDir, Constants.MAX_EVENT_BUFFER_SIZE) { persist ->
        sdkScope.launch { persist() }
    }
    /**
     * Like the event buffer, the click buffer is file-backed under filesDir and capped by a
     * constant. Each persist request is handed to sdkScope.launch, so the disk write runs on an IO
     * coroutine rather than inline in the caller.
     */
    internal val clickBuffer = PersistentClickBuffer(context.filesDir, Constants.MAX_CLICK_BUFFER_SIZE) { persist ->
        sdkScope.launch { persist() }
    }
    /**
     * The loop asks canSend and isOnline before each attempt and calls sendHead for the oldest
     * event. The HeadOutcome it gets back decides whether it moves on, backs off or halts.
     */
    internal val eventLoop = DeliveryLoop(
        scope = sdkScope,
        tag = "events",
        canSend = { isStarted && !isKeyRejected && !isOptedOut },
        isOnline = { Util.isNetworkAvailable(context) },
        sendHead = { sendEventHead() }
    )
    /**
     * isInitialized is set only by handleKeyValid. Clicks captured before the key verdict
     * therefore wait on disk until validation succeeds, and an INVALID verdict halts this loop.
     */
    internal val clickLoop = DeliveryLoop(
        scope = sdkScope,
        tag = "clicks",
        // Clicks flow from init completion until key-rejection/opt-out; not gated on isStarted.
        canSend = { isInitialized && !isKeyRejected && !isOptedOut },
        isOnline = { Util.isNetworkAvailable(context) },
        sendHead = { sendClickHead() }
    )

    // ── Deeplink ──
    private var validationJob: Job? = null

    // Single owner of the user-facing deep-link delivery.
    private val deepLinkDispatcher = DeepLinkDispatcher(
        postToMain = { block -> Util.runOnMain { block() } },
        postToMainDelayed = { delayMs, block ->
            sdkScope.launch { delayThenRunOnMain(delayMs, block) }
        },
        notFoundGraceRemainingMs = { notFoundGraceRemainingMs() },
        onDelivered = { result -> onDeepLinkDelivered(result) },
        onDiscarded = { result -> onDeepLinkDiscarded(result) },
        isFirstSession = { firstSession }
    )

    // First-session flag, decided once per process (see [firstSessionDecided]) from
    // whether any prior launch ever called start().
    @Volatile private var firstSession: Boolean = true
    /**
     * The compareAndSet in startCore flips this once per process. A stop() followed by start()
     * keeps the first-session value computed on the first start instead of reading
     * hasStartedBefore again.
     */
    private val firstSessionDecided = AtomicBoolean(false)

    // ── App Open tracking ──
    @Volatile private var hasSentInstall: Boolean = false
    // Start anchor for the not-found grace window; 0 until start().
    @Volatile private var startedAtElapsedMs: Long = 0L
    // Completed once the install pipeline of the current start() has run.
    @Volatile private var referrerSettled: CompletableDeferred<Unit> = CompletableDeferred()

    // Domains the host app registered via setBrandedDomains(). Empty by default.
    @Volatile private var brandedDomains: Set<String> = emptySet()

    // Meta app id supplied by the host app (setMetaAppId).
    @Volatile internal var metaAppId: String? = null

    // Guards isStarted, isStartRequested and pendingStartListener.
    private val stateLock = Any()
    /**
     * Set by start() when validation has not finished yet. handleKeyValid consumes it, while
     * handleKeyRejected and stop() clear it.
     */
    @Volatile private var isStartRequested = false
    /**
     * Only one queued listener is held. A second pre-init start() that passes a listener replaces
     * the first one, and a null listener leaves the earlier one in place.
     */
    private var pendingStartListener: ValneRiaRequestListener? = null

    // App-open emitted by start()'s install pipeline (or the already-installed path).
    @Volatile private var startAppOpenSent = false
    // click_id of the last app_open sent this session.
    @Volatile private var lastSentAppOpenClickId: String? = null

    // At most one deferred lookup in flight.
    private val deferredLookupInFlight = AtomicBoolean(false)

    /**
     * Created anew by each startCore and stopped and nulled by stop(), so only one monitor
     * instance is registered per start.
     */
    private var networkMonitor: NetworkMonitor? = null

    // ── Click tracking ──
    private val clickAttributionManager = ClickAttributionManager(context)
    /**
     * Shares sdkScope and apiService with the rest of the class. Its fetch callback is where
     * runDeferredLookup releases or keeps the in-flight gate.
     */
    private val deferredResolver = DeferredDeepLinkResolver(sdkScope, apiService)
    /**
     * Holds the persistent flags that outlive the process: opt-out, install sent and acked, manual
     * consent, sharing, the app_open timestamp, foreground time and the deferred deep-link state.
     */
    internal val prefsStore = PreferencesStore(context)

    // ── Click/App-open supporting components ──
    private val campaignParamsMapper = CampaignParamsMapper()
    /**
     * Builds app_open params either from install-referrer data (buildFromInstall) or from the
     * saved click and deep-link params (buildFromSaved).
     */
    private val appOpenParamsBuilder = AppOpenParamsBuilder()

    // Throttle for foreground app_open, in milliseconds.
    private var appOpenDebounceMs: Long = 10_000L
    /**
     * Created once by startForegroundTracker and reused across stop/start cycles. stop() only
     * stops it on the main thread.
     */
    private var foregroundTracker: ForegroundTracker? = null

    // ── Consent refresh ──
    private val consentRefresher = ConsentRefresher(context)

    // ── Push ──
    private val pushNotificationHandler by lazy {
        // Built lazily on first use, so brandedDomains and the other state are read through
        // lambdas at call time. processRightlink mirrors the app-link path: save the forwardable
        // raw URL, record the click and queue the S2S click, then dispatch FOUND. The app_open
        // callbacks let the handler compare its click against lastSentAppOpenClickId and wait for
        // the start-time app_open.
        PushNotificationHandler(
            isRightlinkHost = { url ->
                BrandedHostMatcher.isRightlinkHost(url, brandedDomains)
            },
            processRightlink = { url, params ->
                val parsed = Uri.parse(url)
                val hostClass = BrandedHostMatcher.classify(
                    parsed.host,
                    brandedDomains
                )
                val rawURL = LinkQuery.forwardableRawURL(url)
                if (!isOptedOut) rawURL?.let { clickAttributionManager.saveRawLinkURL(it) }
                processRightlinkParams(params, rawURL, hostClass)
                resolve(
                    DeepLinkResult(
                        uri = Uri.parse(url),
                        queryParams = params,
                        isDeferred = false,
                        status = DeepLinkStatus.FOUND
                    )
                )
            },
            isShortRightlink = { url -> isResolvableShortLink(url) },
            processShortRightlink = { url, onDone ->
                sdkScope.launch {
                    // A short link the backend cannot resolve is still handed to the deep-link
                    // listener as the raw URL, so a push tap never ends without a delivery.
                    if (!resolveAndProcessShortLink(url)) {
                        deliverRawDeepLink(url)
                    }
                    // Called after either branch, so the push handler learns the short link is
                    // settled whether resolution succeeded or fell back.
                    onDone()
                }
            },
            getSavedClickId = { clickAttributionManager.getClickId() },
            isStartAppOpenSent = { startAppOpenSent },
            getLastSentAppOpenClickId = { lastSentAppOpenClickId },
            reserveAppOpenDebounce = { setLastAppOpenTimestamp(Util.calculateCurrentTimestamp()) },
            sendEnrichedAppOpen = { sendEnrichedAppOpenFromSavedParams() },
            snapshotAppOpenParams = {
                appOpenParamsBuilder.buildFromSaved(
                    clickAttributionManager.getSavedDeepLinkParams(),
                    clickAttributionManager.getClickId(),
                    clickAttributionManager.getClickTime()
                )
            },
            sendAppOpenFromSnapshot = { params, snapshotClickId ->
                sendAppOpenFromSnapshot(params, snapshotClickId)
            }
        )
    }

    /**
     * Construction runs synchronously on the caller's thread. Only the UUID creation, the key
     * validation and the buffer persistence go to sdkScope.
     */
    init {
        ASLogger.debug(
            "Play Services Available: ${
                AdvertisingIdManager.isGooglePlayServicesAvailable(
                    context
                )
            }"
        )
        ASLogger.debug(
            "Manufacturer: ${Build.MANUFACTURER}"
        )

        // Restore the opt-out state from persistent storage.
        isOptedOut = prefsStore.isOptedOut()

        // An opted-out instance is still fully built and still validates its key. Every entry
        // point checks isOptedOut before recording anything.
        if (isOptedOut)
        {
            ASLogger.warnInProduction(
                "ValneRia SDK is opted out on this device — tracking is disabled."
            )
        }

        // Creates or loads the device UUID in the background. getValneRiaDeviceId calls the same
        // function synchronously when asked.
        sdkScope.launch {
            Util.getOrCreateUUID(context)
        }

        // The verdict decides isInitialized and isKeyRejected. Until it arrives, start() only
        // queues a request.
        validateApiKey(devKey)

        // Restore first-install flag from preferences
        hasSentInstall = prefsStore.hasSentInstall()

        // Load persisted manual consent from earlier sessions.
        consent = prefsStore.loadManualConsent()
        // Restore the last third-party sharing answer, if one was ever set
        thirdPartySharing = prefsStore.loadThirdPartySharing()
        // Bring back what an earlier process left queued.
        restoreBuffers()
    }

    /**
     * Reached from start() once the key is valid, or from handleKeyValid for a queued start.
     * Consent is loaded before the advertising-id decision. startedAtElapsedMs and referrerSettled
     * are reset before both the deferred lookup and the install pipeline read them.
     */
    private fun startCore(listener: ValneRiaRequestListener?) {
        // The check-and-set under stateLock means that when start() and handleKeyValid race, only
        // one caller runs the pipeline. The other gets ALREADY_STARTED.
        synchronized(stateLock) {
            if (isStarted) {
                Util.runOnMain { listener?.onError(RequestError.ALREADY_STARTED.code, "ValneRia SDK already started") }
                return
            }
            isStarted = true
        }
        // Success is posted before any install or app_open work. It means start was accepted, not
        // that anything was delivered.
        Util.runOnMain { listener?.onSuccess() }

        // A manual consent restored in init or set earlier wins. CMP consent is read only when
        // none exists and TCF collection was explicitly enabled.
        if (consent == null && enableTcfDataCollection == true) {
            consent = ConsentData.loadCMPConsent(context)
            ASLogger.debug("CMP-based consent loaded at start(): ${consent != null}")
        }
        if (gppConsent == null && enableGppDataCollection) {
            gppConsent = ConsentData.loadGppConsent(context)
            ASLogger.debug("GPP consent loaded at start(): ${gppConsent != null}")
        }
        warnIfScopeDeclaredWithoutAnswer(consent)

        // Clearing both stored ids matters because withRefreshedIdentifiers and sendS2SClick read
        // ids from storage at send time.
        if (!adIdentifiersAllowed()) {
            Util.setGoogleAdId(context, null)
            Util.setOaid(context, null)
            ASLogger.debug("AID fetch skipped due to consent (Manual/TCF: ad_storage or data_usage)")
        } else {
            fetchAdvertisingId()
        }

        // elapsedRealtime is unaffected by wall-clock changes, so the not-found grace window
        // cannot be stretched or skipped by a clock adjustment.
        startedAtElapsedMs = SystemClock.elapsedRealtime()
        // A fresh deferred per start. A lookup in this session therefore waits for this start's
        // install pipeline, not for one already completed by an earlier start.
        referrerSettled = CompletableDeferred()
        if (firstSessionDecided.compareAndSet(false, true)) {
            firstSession = !prefsStore.hasStartedBefore()
            prefsStore.markStarted()
        }

        // The lookup is launched before the install pipeline but waits, with a bound, on
        // referrerSettled. That way a deferred token produced by the install run can still be
        // used.
        resolveDeferredDeepLinkIfNeeded()
        handleInstallAndAppOpenAfterStart()

        // On connectivity changes both queues are nudged and the deferred lookup is retried with
        // deliver=false. An answer fetched mid-session is stored but reaches the listener only
        // through a later call with deliver=true.
        val monitor = NetworkMonitor(context) {
            clickLoop.trigger()
            eventLoop.trigger()
            resolveDeferredDeepLinkIfNeeded(false)
        }
        networkMonitor = monitor
        monitor.start()
        // Kicks the loops once right away so events and clicks restored from disk in init are sent
        // without waiting for a network change.
        clickLoop.trigger()
        eventLoop.trigger()
    }

    /**
     * Play Services present means the GAID path. Otherwise the id is an OAID, and it is fetched
     * only when collectOaid is on. The callback re-checks consent, since it can arrive after
     * consent changed.
     */
    private fun fetchAdvertisingId() {
        val hasPlayServices = AdvertisingIdManager.isGooglePlayServicesAvailable(context)
        // For example, a device without Play Services and with collectOaid false returns here with
        // no fetch. The same device with collectOaid true fetches and stores an OAID.
        if (!hasPlayServices && !collectOaid) {
            ASLogger.debug("OAID collection disabled; skipping OAID fetch")
            return
        }
        AdvertisingIdManager.fetchId(context, sdkScope, object : AdvertisingIdProvider.Callback {
            override fun onAdvertisingIdAvailable(id: String?, isLimited: Boolean) {
                ASLogger.debug("AID obtained: $id, isLimited: $isLimited")
                // Consent may have been withdrawn while the fetch was running.
                if (isOptedOut || !adIdentifiersAllowed()) {
                    ASLogger.debug("AID discarded — consent withdrawn while the fetch was in flight")
                    return
                }
                // A limited-tracking answer clears whichever store the id would have gone to, so a
                // previously saved id stops being sent.
                if (isLimited) {
                    ASLogger.info("Ad tracking limited by user — clearing stored advertising id")
                    if (hasPlayServices) {
                        Util.setGoogleAdId(context, null)
                    } else {
                        Util.setOaid(context, null)
                    }
                    return
                }
                if (hasPlayServices) {
                    Util.setGoogleAdId(context, id)
                    return
                }
                if (collectOaid) {
                    Util.setOaid(context, id)
                    return
                }
                // Reachable only when collectOaid was turned off after the fetch began, because
                // the early return already covers the case where it was off at the start.
                ASLogger.debug("OAID ignored due to collectOaid=false")
            }

            // An error leaves any stored id untouched, and nothing retries here.
            // refetchAdvertisingIdIfMissing tries again on the next consent change.
            override fun onAdvertisingIdError(exception: Exception) {
                ASLogger.error("AID not available")
            }
        })
    }

    private fun warnIfScopeDeclaredWithoutAnswer(current: ConsentData?) {
        if (current != null && current.isScopeDeclaredWithoutAnswer()) {
            ASLogger.warnInProduction(
                "valneria_consent_scope_declared_without_answer: gdpr_applies=true was set while " +
                    "ad_storage_enabled/ad_user_data_enabled carry no answer yet. Consent must be " +
                    "demonstrable, so this counts as a refusal: no advertising identifier is collected " +
                    "and partner postbacks are withheld. If your CMP answers after start(), set consent " +
                    "once it has answered rather than declaring the scope first."
            )
        }
    }

    /**
     * Null consent allows identifiers. Only an explicit ad-storage or data-usage refusal, as
     * judged by the consent extension functions, gates them.
     */
    private fun adIdentifiersAllowed(): Boolean {
        if (consent?.isAdStorageDisallowed() == true || consent?.isDataUsageDisallowed() == true) {
            return false
        }
        return true
    }

    /**
     * Runs after consent changes. It fetches only when started, not opted out, allowed, and
     * neither a usable GAID nor a usable OAID is stored.
     */
    private fun refetchAdvertisingIdIfMissing() {
        if (isOptedOut || !isStarted || !adIdentifiersAllowed()) return
        if (Util.getUsableGoogleAdId(context) == null && Util.getUsableOaid(context) == null) {
            fetchAdvertisingId()
        }
    }

    /**
     * Owns the consequences of a RightLink or branded visit: stores the click,
     * its deep-link params and queues the S2S click.
     */
    private fun processRightlinkParams(params: Map<String, String>, rawURL: String?, hostClass: BrandedHostMatcher.LinkHostClass) {
        // An opted-out device stores no click, params or S2S click for the link, although callers
        // may still dispatch the deep link.
        if (isOptedOut)
        {
            return
        }
        val timestampSeconds = Util.calculateCurrentTimestamp()
        // Reuse the click_id carried by the deep link, if any
        val clickId = clickAttributionManager.resolveClickId(params["click_id"])
        // The click id and time are saved before the S2S click is queued. A later app_open built
        // from saved state then carries the same click id that the S2S click sent.
        clickAttributionManager.saveClickInfo(clickId, timestampSeconds, true)
        clickAttributionManager.saveDeepLinkParams(params)
        sendS2SClick(params, clickId, timestampSeconds, rawURL, hostClass)
    }

    /**
     * Re-emits app_open for a warm tap; no-op until start() has sent its own app_open.
     */
    private fun emitWarmTapAppOpen() {
        // Before start's own app_open, the saved click is left in place for the start pipeline to
        // consume, so no app_open goes out ahead of it.
        if (startAppOpenSent) {
            sendEnrichedAppOpenFromSavedParams()
        }
    }

    /**
     * TCF is read on refresh iff it was explicitly enabled or was never set;
     * an unset flag is switched on here with a deprecation warning.
     */
    private fun tcfEnabledForRefresh(): Boolean {
        // The readable decision is taken from the caller's setting before the implicit enable
        // below changes the stored flag.
        val enabled = tcfReadableOnRefresh(enableTcfDataCollection)
        if (enableTcfDataCollection == null) {
            enableTcfDataCollection = true
            ASLogger.warn(
                "refreshConsent() read TCF without enableTCFDataCollection(true). Call it " +
                        "before start(); the implicit enable is deprecated."
            )
        }
        return enabled
    }

    /**
     * Every resolved deep link goes through the dispatcher.
     */
    private fun resolve(result: DeepLinkResult) {
        deepLinkDispatcher.resolve(result)
    }

    /**
     * Validates the dev key with the backend; inconclusive answers are retried
     * with jittered exponential backoff until the key is accepted or rejected.
     */
    private fun validateApiKey(apiKey: String) {
        // Any earlier validation loop is cancelled, so at most one job writes the verdict flags.
        validationJob?.cancel()
        validationJob = sdkScope.launch {
            var delayMs = Constants.API_KEY_VALIDATION_BACKOFF_INITIAL_MS
            // The loop ends only on VALID or INVALID. UNKNOWN answers keep it retrying for as long
            // as sdkScope lives.
            while (true) {
                val verdict = apiService.validateDevKey(context.packageName, apiKey)
                when (verdict) {
                    ApiKeyVerdict.VALID -> {
                        handleKeyValid()
                        break
                    }
                    ApiKeyVerdict.INVALID -> {
                        handleKeyRejected()
                        break
                    }
                    ApiKeyVerdict.UNKNOWN -> {
                        // Jitter scales the current delay, but only the unjittered delay is
                        // doubled. Jitter therefore never compounds across rounds.
                        val jittered = (BackoffPolicy.jitter() * delayMs).toLong()
                        ASLogger.warn(
                            "DevKey validation inconclusive (network/backend) — retrying in ${jittered} ms"
                        )
                        delay(jittered)
                        // With an initial delay d, the unjittered waits go d, 2d, 4d and so on,
                        // until the doubling reaches the maximum. After that every round uses the
                        // maximum.
                        delayMs = (delayMs * 2).coerceAtMost(Constants.API_KEY_VALIDATION_BACKOFF_MAX_MS)
                    }
                }
            }
        }
    }

    private suspend fun handleKeyValid() {
        isKeyRejected = false
        // isInitialized is written before the locked check. A start() arriving later then takes
        // the startCore path itself, and one that arrived earlier has queued a request that the
        // block below sees, so no start is lost.
        isInitialized = true

        withContext(Dispatchers.Main) {
            ASLogger.debug("ValneRia SDK initialized")
        }

        var shouldStart = false
        var listener: ValneRiaRequestListener? = null
        synchronized(stateLock) {
            if (isStartRequested && !isStarted) {
                shouldStart = true
                listener = pendingStartListener
                isStartRequested = false
                pendingStartListener = null
            }
        }
        // With no queued start, only the click loop can actually send now. The event trigger is
        // harmless, because its canSend stays false until start.
        if (shouldStart) {
            ASLogger.info("init finished → starting due to queued request")
            startCore(listener)
        } else {
            clickLoop.trigger()
            eventLoop.trigger()
        }
    }

    /**
     * Halts both loops and answers a queued start with NO_DEV_KEY. Later start() calls are
     * answered the same way by the isKeyRejected check.
     */
    private suspend fun handleKeyRejected() {
        isKeyRejected = true
        eventLoop.halt()
        clickLoop.halt()
        withContext(Dispatchers.Main) {
            ASLogger.error("ValneRia dev key rejected — SDK disabled")
        }
        var listener: ValneRiaRequestListener? = null
        synchronized(stateLock) {
            listener = pendingStartListener
            isStartRequested = false
            pendingStartListener = null
        }
        // Copied into a val so the null check holds inside the lambda posted to the main thread.
        val rejected = listener
        if (rejected != null) {
            Util.runOnMain { rejected.onError(RequestError.NO_DEV_KEY.code, "ValneRia dev key rejected") }
        }
    }

    /**
     * Queues a click for the S2S endpoint.
     */
    private fun sendS2SClick(
        params: Map<String, String>,
        clickId: String,
        clickTime: Long,
        rawURL: String?,
        hostClass: BrandedHostMatcher.LinkHostClass
    ) {
        // Also checked by callers, but this is the last point before anything is written to the
        // click buffer.
        if (isOptedOut) {
            ASLogger.warn("S2S click ignored — this device opted out of tracking")
            return
        }
        val appId = context.packageName

        // Link params are copied first, so timestamp and clickid overwrite any same-named link
        // parameters.
        val body = params.toMutableMap<String, Any>()
        body["timestamp"] = clickTime
        body["clickid"] = clickId
        // Fill `c` from `campaign` when the link carries no usable `c`.
        val existingC = body["c"] as? String
        // Example: a link with pid=x&campaign=spring and no c gets c=spring, while c=abc stays
        // abc. A blank c is treated as missing and replaced when campaign is non-blank.
        if (existingC.isNullOrBlank()) {
            val c = params["campaign"]?.takeIf { it.isNotBlank() }
            if (c != null) {
                body["c"] = c
            }
        }
        // forwardableRawURL may decline the URL. raw_url is then omitted rather than sent empty.
        val rightlinkURL = LinkQuery.forwardableRawURL(rawURL)
        if (rightlinkURL != null) {
            body["raw_url"] = rightlinkURL
        }
        body["link_host_type"] = hostClass.wireName
        // An advertising_id supplied by the link is kept as is. Otherwise the stored GAID is
        // preferred over the OAID, and only when consent allows ad identifiers.
        if (!body.containsKey("advertising_id") && adIdentifiersAllowed())
        {
            val advId =
                Util.getUsableGoogleAdId(context) ?: Util.getUsableOaid(context)
            if (advId != null)
            {
                body["advertising_id"] = advId
            }
        }
        ASLogger.debug(body.toString())
        // A random UUID per queued click. sendClickHead adds it to the body and uses it as the
        // retry key for this head.
        val clickUuid = UUID.randomUUID().toString()
        clickBuffer.add(
            QueuedClick(
                click_uuid = clickUuid,
                app_id = appId,
                payload = body
            )
        )
        // An opt-out may have landed while the click was being written.
        if (dropQueueWritesLostToOptOut { clickBuffer.clear() })
        {
            return
        }
        // The loop is triggered only after the opt-out re-check has confirmed the click stays
        // queued.
        clickLoop.trigger()
    }

    /**
     * Called on the main thread through Util.runOnMain. The tracker is created once and started
     * again on each start.
     */
    internal fun startForegroundTracker() {
        if (foregroundTracker == null) {
            // The tracker's app_open goes through trackEvent with empty params. The debounce and
            // the last-app_open timestamp are read through lambdas, so setAppOpenDebounceMs takes
            // effect without rebuilding the tracker.
            foregroundTracker = ForegroundTracker(
                getIsStarted = { isStarted },
                getNowSeconds = { Util.calculateCurrentTimestamp() },
                getLastAppOpenTimestamp = { getLastAppOpenTimestamp() },
                setLastAppOpenTimestamp = { ts -> setLastAppOpenTimestamp(ts) },
                getDebounceMs = { appOpenDebounceMs },
                onAppOpen = {
                    trackEvent(
                        name = "app_open",
                        params = emptyMap(),
                        listener = null
                    )
                },
                scope = sdkScope,
                getFgTimeTotalMs = { prefsStore.getFgTimeTotalMs() },
                setFgTimeTotalMs = { total -> prefsStore.setFgTimeTotalMs(total) }
            )
        }
        foregroundTracker?.start()
    }

    /** fg_time_total_ms for the app_open about to be sent; falls back to the persisted
     *  counter when no tracker is running. */
    private fun currentFgTimeTotalMs(): Long {
        // The tracker's own figure is preferred while one exists. Otherwise the last persisted
        // total is used.
        foregroundTracker?.let { return it.currentFgTimeTotalMs() }
        return prefsStore.getFgTimeTotalMs()
    }

    private fun getLastAppOpenTimestamp(): Long = prefsStore.getLastAppOpenTimestamp()

    private fun setLastAppOpenTimestamp(tsSeconds: Long) {
        prefsStore.setLastAppOpenTimestamp(tsSeconds)
    }

    /**
     * Exact string match: "Non-organic" attributes the install, while "Organic", any other casing
     * or null does not.
     */
    private fun shouldAttributeInstall(asStatus: String?): Boolean = asStatus == "Non-organic"

    /**
     * The install path runs the attribution orchestrator once per installation. The installed path
     * sends an app_open enriched from saved params. Both complete referrerSettled, mark
     * startAppOpenSent, flush a waiting push open and start foreground tracking.
     */
    private fun handleInstallAndAppOpenAfterStart() {
        // Captured at call time so completion goes to this start's deferred even if a later
        // start() replaces the field.
        val settled = referrerSettled
        if (!hasSentInstall) {
            sdkScope.launch {
                // The orchestrator gets narrow callbacks instead of the SDK itself. Its events go
                // straight into the event queue, and its app_open goes through trackEvent, so
                // consent, the raw link and foreground time are attached the same way as
                // elsewhere.
                val orchestrator = InstallAttributionOrchestrator(
                    context = context,
                    clickAttributionManager = clickAttributionManager,
                    readMetaInstallReferrer = { readMetaInstallReferrer(this@ValneRiaSDK) },
                    mapCampaignParams = { raw -> campaignParamsMapper.mapCampaignParams(raw) },
                    removeOriginalCampaignKeys = { raw ->
                        campaignParamsMapper.removeOriginalCampaignKeys(
                            raw
                        )
                    },
                    shouldAttributeInstall = { asStatus -> shouldAttributeInstall(asStatus) },
                    buildAppOpenParamsFromInstall = { raw ->
                        appOpenParamsBuilder.buildFromInstall(
                            raw
                        )
                    },
                    setLastAppOpenTimestamp = { ts -> setLastAppOpenTimestamp(ts) },
                    enqueueEvent = { event -> enqueueForDelivery(event) },
                    trackAppOpen = { params ->
                        // Follow the install with an app_open, then start foreground tracking.
                        trackEvent(
                            name = "app_open",
                            params = params,
                            listener = null
                        )
                        Util.runOnMain { startForegroundTracker() }
                    },
                    getCuid = { Util.getCustomerUserId(context) },
                    getConsent = { currentConsentPayload() }
                )

                try {
                    orchestrator.run()
                    // Also set here, so the next start() takes the already-installed path, not
                    // only after a completed run.
                    hasSentInstall = true
                } catch (e: Throwable) {
                    // On failure hasSentInstall stays false, so the next start() retries the
                    // install pipeline. Foreground tracking is still started here because the
                    // trackAppOpen callback may never have run.
                    ASLogger.warnInProduction(
                        "Install attribution did not complete: ${e.message}"
                    )
                    Util.runOnMain { startForegroundTracker() }
                } finally {
                    // The finally block runs whether the install succeeded or failed. A push open
                    // or a deferred lookup waiting on this start is therefore never left blocked.
                    startAppOpenSent = true
                    // Drain a push open that waited for the start-time app_open.
                    pushNotificationHandler.flushPendingPushOpen()
                    // Completing releases a runDeferredLookup that is waiting for the install
                    // question before its timeout.
                    settled.complete(Unit)
                    // When the install run left a deferred token but no answer is stored yet, the
                    // lookup runs again so the token is used.
                    if (!prefsStore.isDeferredAnswered() && prefsStore.getDeferredToken() != null) {
                        resolveDeferredDeepLinkIfNeeded()
                    }
                }
            }
        }
        else {
            // On the installed path nothing needs to settle, so waiters are released first. The
            // enriched app_open, which consumes a click from a link tapped before start, is queued
            // before startAppOpenSent lets the push handler flush.
            settled.complete(Unit)
            sendEnrichedAppOpenFromSavedParams()
            startAppOpenSent = true
            pushNotificationHandler.flushPendingPushOpen()
            Util.runOnMain {
                startForegroundTracker()
            }
        }
    }

    /**
     * Sends `app_open` enriched with the saved deep-link params and consumes the
     * saved click when there was anything to send.
     */
    private fun sendEnrichedAppOpenFromSavedParams() {
        val savedDeepLinkParams = clickAttributionManager.getSavedDeepLinkParams()
        val clickId = clickAttributionManager.getClickId()
        val clickTime = clickAttributionManager.getClickTime()
        // Built from the saved deep-link params, click id and click time, so a click recorded by
        // an app link, a push or an app-link payload is attributed on this app_open.
        val appOpenParams = appOpenParamsBuilder.buildFromSaved(
            savedDeepLinkParams,
            clickId,
            clickTime
        )
        runCatching { ASLogger.debug("APP_OPEN(saved deeplink) keys=${appOpenParams.keys.toList()}") }
        // When the built map is empty, the saved click and params are left in place. Otherwise
        // they are consumed, so the same click is never attached to two app_opens.
        if (appOpenParams.isNotEmpty()) {
            clickAttributionManager.clearClickInfo()
            clickAttributionManager.clearDeepLinkParams()
        }
        // The timestamp is reserved before queueing, so the foreground tracker's debounce treats
        // this as the latest app_open and does not emit another right after.
        setLastAppOpenTimestamp(Util.calculateCurrentTimestamp())
        trackEvent(name = "app_open", params = appOpenParams, listener = object : ValneRiaRequestListener {
            override fun onSuccess() {
                ASLogger.debug("Enriched app_open queued")
            }

            override fun onError(code: Int, message: String) {
                ASLogger.warn("Enriched app_open not queued: $message")
            }
        })
    }

    /**
     * Sends an `app_open` with params captured earlier by the push path. The saved
     * click is consumed only when it is still the snapshot's click.
     */
    private fun sendAppOpenFromSnapshot(params: Map<String, Any>, snapshotClickId: String?) {
        // Example: if the snapshot held click A and a new tap saved click B before this runs, B's
        // click and params survive for the next app_open.
        if (snapshotClickId != null && clickAttributionManager.getClickId() == snapshotClickId) {
            clickAttributionManager.clearClickInfo()
            clickAttributionManager.clearDeepLinkParams()
        }
        setLastAppOpenTimestamp(Util.calculateCurrentTimestamp())
        trackEvent(name = "app_open", params = params, listener = object : ValneRiaRequestListener {
            override fun onSuccess() {
                ASLogger.debug("Snapshot app_open queued")
            }

            override fun onError(code: Int, message: String) {
                ASLogger.warn("Snapshot app_open not queued: $message")
            }
        })
    }

    /**
     * lookupClaimed records whether this call owns the in-flight gate. The catch therefore
     * releases the gate only when this call set it.
     */
    private fun resolveDeferredDeepLinkIfNeeded(deliver: Boolean = true) {
        var lookupClaimed = false
        try {
            if (isOptedOut) return
            if (!isStarted) return
            // Deferred DL runs only within the main process.
            if (!Util.isMainProcess(context)) {
                ASLogger.debug("Deferred DL skipped: not the main process")
                return
            }
            // Once a deferred link has been delivered, no lookup ever runs again on this
            // installation.
            if (prefsStore.isDeferredDelivered()) return
            if (!deferredLookupInFlight.compareAndSet(false, true)) return
            lookupClaimed = true

            // An already stored answer is delivered without a network call. The dispatcher's
            // delivered or discarded callbacks release the gate. With deliver=false nothing is
            // dispatched, so the gate is released here.
            if (prefsStore.isDeferredAnswered()) {
                if (deliver) deliverStoredDeepLink() else deferredLookupInFlight.set(false)
                return
            }

            // Ownership of the gate passes to the coroutine, so the catch below no longer releases
            // it. The fetch callback, the dispatcher callbacks or the completion handler do.
            val job = sdkScope.launch { runDeferredLookup(deliver) }
            lookupClaimed = false
            // A cancelled or crashed lookup completes with an error and would otherwise hold the
            // gate for the rest of the process.
            job.invokeOnCompletion { error ->
                if (error != null) {
                    deferredLookupInFlight.set(false)
                    ASLogger.warnInProduction("Deferred DL lookup did not finish: $error")
                }
            }
        } catch (e: Exception) {
            if (lookupClaimed) deferredLookupInFlight.set(false)
            ASLogger.warn("Deferred DL gating failed: ${e.message}")
        }
    }

    /**
     * Advertising id used for the deferred lookup; null when consent gates ad identifiers.
     */
    internal fun pickDeferredLookupId(): String? {
        // Only the GAID is used for the lookup, never the OAID, and nothing is used when consent
        // gates ad identifiers.
        if (!adIdentifiersAllowed()) return null
        return Util.getUsableGoogleAdId(context)
    }

    private suspend fun runDeferredLookup(deliver: Boolean) {
        val pkg = context.packageName
        var deferredToken = prefsStore.getDeferredToken()
        var lookupId = pickDeferredLookupId()
        val settled = referrerSettled

        // While the install question is still open, or no identifier is known yet,
        // wait a bounded time before asking.
        val referrerPending = deferredToken == null && !prefsStore.hasSentInstall()
        // The wait, for the install question and then for a token or id, is capped at 2,000 ms. Token
        // and id are read again afterwards, so a value stored during the wait is used.
        if (referrerPending || (deferredToken == null && lookupId == null)) {
            // On timeout withTimeoutOrNull just returns null, and the lookup goes ahead with
            // whatever token and id storage holds.
            withTimeoutOrNull(Constants.DEFERRED_DL_INPUT_WAIT_MS) {
                awaitDeferredLookupInputs(this@ValneRiaSDK, referrerPending, settled)
            }
            deferredToken = prefsStore.getDeferredToken()
            lookupId = pickDeferredLookupId()
        }
        // stop() during the wait aborts the lookup and releases the gate, without spending budget.
        if (!isStarted) {
            deferredLookupInFlight.set(false)
            return
        }
        // A spent budget records an empty answer, so the question closes and, when delivering, the
        // listener gets the stored empty answer or NOT_FOUND once.
        if (isDeferredBudgetExhausted()) {
            ASLogger.debug(
                "Deferred DL budget exhausted — answering NOT_FOUND once"
            )
            prefsStore.markDeferredAnsweredEmpty()
            if (deliver) deliverStoredDeepLink() else deferredLookupInFlight.set(false)
            return
        }

        // Taken before the request. It decides whether a miss may close the question or only
        // counts as a degraded attempt.
        val conclusive = DeferredAnswer.isConclusive(deferredToken, prefsStore.hasSentInstall())

        deferredResolver.fetch(
            pkg,
            lookupId,
            deferredToken
        ) { lookup ->
            val result = lookup.result
            var retryAfterSettle = false
            try {
                when {
                    // No answer: never final, asked again later.
                    result.status == DeepLinkStatus.ERROR -> {
                        ASLogger.debug(
                            "Deferred DL unanswered (${result.error}) — will ask again"
                        )
                        if (lookup.refused) {
                            // Refusals count against the attempt budget.
                            prefsStore.recordDeferredAttempt(System.currentTimeMillis())
                            ASLogger.warnInProduction(
                                "Deferred DL request refused by the server " +
                                    "(${prefsStore.getDeferredAttempts()}/5)"
                            )
                        }
                    }
                    // When delivering, the gate stays held and is released by the dispatcher's
                    // delivered or discarded callback. With deliver=false the answer is only
                    // stored, and the gate is freed below.
                    DeferredAnswer.closesTheQuestion(lookup, conclusive) -> {
                        if (!persistDeferredAnswer(lookup)) {
                            // The answer could not be stored: leave the question open.
                            ASLogger.warnInProduction(
                                "Deferred DL answer could not be stored — leaving the question open"
                            )
                            deferredLookupInFlight.set(false)
                            return@fetch
                        }
                        if (deliver) {
                            deliverStoredDeepLink()
                            return@fetch
                        }
                    }
                    else -> {
                        prefsStore.recordDeferredAttempt(System.currentTimeMillis())
                        ASLogger.debug(
                            "Deferred DL degraded miss ${prefsStore.getDeferredAttempts()}" +
                                "/5"
                        )
                        // Example: the request went out without a token, and the install pipeline
                        // stored one meanwhile. The lookup then runs once more with the token
                        // right after the gate is released.
                        retryAfterSettle = !conclusive && prefsStore.getDeferredToken() != null
                    }
                }
                deferredLookupInFlight.set(false)
                if (retryAfterSettle) resolveDeferredDeepLinkIfNeeded(deliver)
            } catch (t: Throwable) {
                // Never leave the in-flight gate held.
                deferredLookupInFlight.set(false)
                ASLogger.warn(
                    "Deferred DL handling failed: ${t.message}"
                )
            }
        }
    }

    /**
     * Stores the deferred answer; `false` when the store refused the write.
     */
    private fun persistDeferredAnswer(
        lookup: DeferredLookup
    ): Boolean {
        val result = lookup.result
        // Both elapsedRealtime and wall time are stored with the boot count. deliverStoredDeepLink
        // passes the same three current values to isFresh when judging the answer's age.
        return prefsStore.persistDeferredAnswer(
            StoredDeepLink(
                uri = result.uri?.toString(),
                sub1 = result.sub1,
                sub2 = result.sub2,
                sub3 = result.sub3,
                sub4 = result.sub4,
                sub5 = result.sub5,
                found = result.status == DeepLinkStatus.FOUND,
                expiresInSec = lookup.expiresInSec,
                fetchedElapsedMs = SystemClock.elapsedRealtime(),
                fetchedWallMs = System.currentTimeMillis(),
                bootCount = StoredDeepLink.bootCount(context)
            )
        )
    }

    /**
     * Delivers the stored deferred answer, or NOT_FOUND when nothing fresh is stored.
     */
    private fun deliverStoredDeepLink() {
        val storedDeepLink = prefsStore.getStoredDeepLink()
        val latchFresh = storedDeepLink?.isFresh(
            nowElapsedMs = SystemClock.elapsedRealtime(),
            nowWallMs = System.currentTimeMillis(),
            nowBootCount = StoredDeepLink.bootCount(context)
        )
        if (storedDeepLink != null && latchFresh == false) {
            ASLogger.debug(
                "Stored deep link outlived its freshness budget — answering NOT_FOUND"
            )
        }
        // A missing or stale stored answer becomes a NOT_FOUND deferred result. Either way the
        // result goes through the dispatcher with the DEFERRED source.
        val deferred = if (storedDeepLink != null && latchFresh == true) {
            storedDeepLink.toResult()
        } else {
            DeepLinkResult(
                uri = null,
                queryParams = emptyMap(),
                isDeferred = true,
                status = DeepLinkStatus.NOT_FOUND
            )
        }
        deepLinkDispatcher.resolve(deferred, DeepLinkDispatcher.Source.DEFERRED)
    }

    /**
     * Dispatcher callback for a delivered deep link.
     */
    private fun onDeepLinkDelivered(result: DeepLinkResult) {
        // Only deferred results change state. Delivery is permanent: later calls stop at the
        // isDeferredDelivered check, and the stored link is cleared.
        if (!result.isDeferred) return
        prefsStore.markDeferredDelivered()
        prefsStore.clearStoredDeepLink()
        deferredLookupInFlight.set(false)
    }

    /**
     * Dispatcher callback for a deep link discarded without delivery.
     */
    private fun onDeepLinkDiscarded(result: DeepLinkResult) {
        // A discarded deferred result keeps its stored answer. A later start() then takes the
        // answered path and can deliver it.
        if (!result.isDeferred) return
        deferredLookupInFlight.set(false)
    }

    /** True once the deferred-lookup budget (attempts or time window) is spent. A wall-clock
     *  step backwards resets the window start. */
    private fun isDeferredBudgetExhausted(): Boolean {
        // The attempt count is checked first, so reaching the maximum closes the budget even
        // inside the time window.
        if (prefsStore.getDeferredAttempts() >= Constants.DEFERRED_DL_MAX_ATTEMPTS) return true
        val firstAttemptAt = prefsStore.getDeferredFirstAttemptAt()
        // No attempt has been recorded yet, so the time window has not started.
        if (firstAttemptAt <= 0L) return false
        val elapsed = System.currentTimeMillis() - firstAttemptAt
        // Example: the first attempt was recorded at T and the clock is set back so that now is T
        // minus one minute. elapsed is negative, and the window restarts at now instead of closing
        // early or never.
        if (elapsed < 0L) {
            prefsStore.resetDeferredFirstAttemptAt(System.currentTimeMillis())
            return false
        }
        return elapsed >= Constants.DEFERRED_DL_BUDGET_CEILING_MS
    }

    /** Remaining part of the 500 ms not-found grace window measured from start();
     *  0 before start(). */
    private fun notFoundGraceRemainingMs(): Long {
        // Example: with a window of G ms and 200 ms passed since start(), this returns G minus
        // 200. Once G ms have passed it returns 0, and before start() the zero anchor also gives
        // 0.
        val anchor = startedAtElapsedMs
        if (anchor <= 0L) return 0L
        val elapsed = SystemClock.elapsedRealtime() - anchor
        return (Constants.DEFERRED_DL_NOT_FOUND_GRACE_MS - elapsed).coerceAtLeast(0L)
    }

    /**
     * Builds the [ConsentPayload] from the current `consent` + `gppConsent` + `thirdPartySharing` properties.
     */
    private fun currentConsentPayload(): ConsentPayload =
        ConsentPayload(consent, gppConsent, thirdPartySharing)

    /**
     * Opt-out is checked before the write and again after it, so an event written while an opt-out
     * lands is removed with the whole queue.
     */
    private fun enqueueForDelivery(event: ValneriaInAppEventRequest, listener: ValneRiaRequestListener? = null) {
        if (isOptedOut) {
            ASLogger.warn("Event dropped — this device opted out of tracking: ${event.event_name}")
            if (listener != null) {
                Util.runOnMain { listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking") }
            }
            return
        }
        // add returns false when the event was not stored, and the listener then gets QUEUE_FULL.
        val added = eventBuffer.add(event)
        // An opt-out may have landed while the event was being written.
        if (dropQueueWritesLostToOptOut { eventBuffer.clear() })
        {
            if (listener != null)
            {
                Util.runOnMain { listener.onError(RequestError.STOP_TRACKING.code, "Event dropped after opt-out") }
            }
            return
        }
        if (added) {
            ASLogger.debug("Event queued: ${event.event_name} (uuid=${event.event_uuid})")
            listener?.let { Util.runOnMain { it.onSuccess() } }
        } else {
            listener?.let { Util.runOnMain { it.onError(RequestError.QUEUE_FULL.code, "Event could not be queued: ${event.event_name}") } }
        }
        // Triggered even when the add failed, so a full queue keeps draining.
        eventLoop.trigger()
    }

    /**
     * The head is only peeked. It leaves the buffer on success or permanent failure, while a
     * transient failure keeps it at the front and preserves order.
     */
    internal suspend fun sendEventHead(): DeliveryLoop.HeadOutcome {
        val head = eventBuffer.peek() ?: return DeliveryLoop.HeadOutcome.QueueEmpty

        // Advertising identifiers are resolved from storage at send time.
        val withIds = withRefreshedIdentifiers(head)

        // Dispatch-time context is stamped onto the sent body only.
        val now = System.currentTimeMillis()
        val retryCount = head.retry_count ?: 0
        val queueSize = eventBuffer.size()
        // The stamped copy is only what gets sent. The buffer keeps the queued head, which remove
        // and incrementRetryCount match against.
        val committed = withIds.copy(
            retry_count = retryCount,
            sent_at = now,
            queue_size = queueSize
        )

        runCatching {
            ASLogger.debug(
                "Sending ${committed.event_name} (uuid=${committed.event_uuid}, " +
                    "retry_count=${committed.retry_count}, queue_size=${committed.queue_size}, " +
                    "advertising_id=${committed.advertising_id ?: "null"})"
            )
        }
        val outcome = apiService.sendEvent(committed)

        // Opt-out is checked before any per-event outcome.
        if (outcome.envelope?.optOut == true) {
            // The opt-out signal is honoured even on a successful send. handleOptOut clears the
            // whole buffer, so the head is not removed individually.
            handleOptOut()
            return DeliveryLoop.HeadOutcome.Halt
        }

        return when (outcome) {
            is SendOutcome.Success -> {
                eventBuffer.remove(head)
                // The first delivered app_install or app_open marks the install acked. From then
                // on eventBackoffProfile uses the standard profile.
                if (head.event_name == "app_install" || head.event_name == "app_open") {
                    if (!prefsStore.isInstallAcked())
                    {
                        prefsStore.markInstallAcked()
                    }
                }
                ASLogger.debug("Event delivered: ${head.event_name} (uuid=${head.event_uuid})")
                DeliveryLoop.HeadOutcome.HeadDone
            }
            is SendOutcome.PermanentFailure -> {
                // A rejected payload would be rejected again: drop it.
                eventBuffer.remove(head)
                if (head.event_name == "app_install") {
                    ASLogger.error("valneria_install_dropped_4xx: APP_INSTALL permanently rejected (HTTP ${outcome.code}, uuid=${head.event_uuid}) — dropped, install will never be ACKed")
                    // A permanently rejected install also marks the install acked, so later
                    // install and app_open events stop backing off on the install profile.
                    if (!prefsStore.isInstallAcked())
                    {
                        prefsStore.markInstallAcked()
                    }
                } else {
                    ASLogger.error("Event permanently rejected (HTTP ${outcome.code}) — dropped: ${head.event_name}")
                }
                DeliveryLoop.HeadOutcome.HeadDone
            }
            is SendOutcome.TransientFailure -> {
                val suggestedDelayInMs = outcome.envelope?.retryInMs
                // A server-requested wait does not count as a retry.
                if (suggestedDelayInMs == null) {
                    // Without a server hint the retry count grows and is stamped on the next
                    // attempt. A server-requested wait, passed on as retryInMs, leaves it
                    // unchanged.
                    eventBuffer.incrementRetryCount(head)
                }
                ASLogger.warn("Event send failed transiently (${outcome.code ?: outcome.error?.message}) — ${eventBuffer.size()} event(s) stay queued")
                DeliveryLoop.HeadOutcome.RetryLater(
                    headKey = head.event_uuid,
                    profile = eventBackoffProfile(head),
                    retryInMs = suggestedDelayInMs
                )
            }
        }
    }

    /**
     * Install and app_open events back off on the install profile until the install is acked.
     */
    private fun eventBackoffProfile(
        event: ValneriaInAppEventRequest
    ): BackoffProfile {
        // Example: an app_open queued before any install ack backs off on INSTALL. The same event
        // after the ack, or any custom event at any time, uses STANDARD.
        if ((event.event_name == "app_install" || event.event_name == "app_open") && !prefsStore.isInstallAcked()) {
            return BackoffProfile.INSTALL
        }
        return BackoffProfile.STANDARD
    }

    /**
     * Refreshes [committed] with the currently stored GAID/OAID, keeping the queued
     * values when storage is empty. Both are cleared when consent gates ad identifiers.
     */
    private fun withRefreshedIdentifiers(
        committed: ValneriaInAppEventRequest
    ): ValneriaInAppEventRequest {
        // Gated consent strips identifiers even from an event queued while they were still
        // allowed.
        if (!adIdentifiersAllowed()) {
            return committed.copy(advertising_id = null, oaid = null)
        }
        // A stored id wins over the queued one. The queued id is kept only when storage holds no
        // usable value.
        val gadId = Util.getUsableGoogleAdId(context) ?: committed.advertising_id
        val oaid = Util.getUsableOaid(context) ?: committed.oaid
        return committed.copy(advertising_id = gadId, oaid = oaid)
    }

    internal suspend fun sendClickHead(): DeliveryLoop.HeadOutcome {
        val head = clickBuffer.peek() ?: return DeliveryLoop.HeadOutcome.QueueEmpty

        // sent_at is stamped per delivery attempt.
        val body = head.payload.toMutableMap<String, Any?>().apply {
            // The uuid and sent_at go into the outgoing body only. The stored payload is
            // unchanged, so each attempt gets its own sent_at.
            put("click_uuid", head.click_uuid)
            put("sent_at", System.currentTimeMillis())
        }

        // Sent under the app id recorded when the click was queued.
        val outcome = apiService.sendClick(head.app_id, body)

        // Opt-out is checked before the per-outcome branches.
        if (outcome.envelope?.optOut == true) {
            handleOptOut()
            return DeliveryLoop.HeadOutcome.Halt
        }

        return when (outcome) {
            is SendOutcome.Success -> {
                clickBuffer.remove(head)
                ASLogger.debug("S2S click delivered (uuid=${head.click_uuid})")
                DeliveryLoop.HeadOutcome.HeadDone
            }
            is SendOutcome.PermanentFailure -> {
                // A rejected click is dropped, never retried.
                clickBuffer.remove(head)
                ASLogger.error("S2S click permanently rejected (HTTP ${outcome.code}) — dropped (uuid=${head.click_uuid})")
                DeliveryLoop.HeadOutcome.HeadDone
            }
            is SendOutcome.TransientFailure -> {
                val suggestedDelayInMs = outcome.envelope?.retryInMs
                if (suggestedDelayInMs == null) {
                    // As with events, a server-requested wait does not bump the retry count.
                    clickBuffer.incrementRetryCount(head)
                }
                ASLogger.warn("S2S click send failed transiently (${outcome.code ?: outcome.error?.message}) — retrying")
                // Every click backs off on the CLICK profile, whatever its contents.
                DeliveryLoop.HeadOutcome.RetryLater(
                    headKey = head.click_uuid,
                    profile = BackoffProfile.CLICK,
                    retryInMs = suggestedDelayInMs
                )
            }
        }
    }

    /**
     * Sticky opt-out directed by the backend: persists the flag, halts both delivery
     * loops and drops everything queued.
     */
    private fun handleOptOut() {
        // The flag is persisted once. init restores it, and from then on every entry point
        // refuses.
        if (!isOptedOut) {
            isOptedOut = true
            prefsStore.markOptedOut()
        }
        // Halting stops any loop that is running, and canSend already returns false for both. The
        // buffers are then cleared so nothing queued survives on disk.
        eventLoop.halt()
        clickLoop.halt()
        eventBuffer.clear()
        clickBuffer.clear()
        ASLogger.warnInProduction(
            "ValneRia backend directed an opt-out for this device — tracking disabled " +
                "permanently, queued data dropped."
        )
    }

    /**
     * Called after a queue write: if an opt-out landed meanwhile, clears the queue
     * and returns true.
     */
    private fun dropQueueWritesLostToOptOut(clearQueue: () -> Unit): Boolean {
        // Returns false when no opt-out is set, so callers go on to trigger their loop.
        if (!isOptedOut) return false
        clearQueue()
        ASLogger.warn(
            "Queued data dropped — an opt-out landed while it was being queued"
        )
        return true
    }

    // Meta App Links: al_applink_data is read as a JSON string extra, a Bundle extra,
    // or a query parameter, in that order.
    private fun processMetaAppLinkIfPresent(i: Intent, queryParams: Map<String, String>) {
        // Reads app-link data from al_applink_data and records it as a click without an S2S click,
        // unlike the RightLink path.
        if (isOptedOut) return
        // campaign_ids from the link query is passed to both parsers. A blank value counts as
        // absent.
        val campaignIds = queryParams["campaign_ids"]?.takeIf { it.isNotBlank() }
        val appLinkJson = runCatching { i.getStringExtra("al_applink_data") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        // The Bundle form is read only when no non-blank string is present. Each extras read is
        // wrapped in runCatching, so an unreadable extra counts as absent.
        val appLinkBundle = if (appLinkJson == null) {
            runCatching { i.getBundleExtra("al_applink_data") }.getOrNull()
        } else {
            null
        }
        val params = when {
            appLinkJson != null -> MetaDeepLinkParser.parse(appLinkJson, campaignIds)
            appLinkBundle != null -> MetaDeepLinkParser.parseBundle(appLinkBundle, campaignIds)
            else -> MetaDeepLinkParser.parse(
                queryParams["al_applink_data"]?.takeIf { it.isNotBlank() },
                campaignIds
            )
        } ?: return

        // A pending gated click is not replaced by this lower-priority source.
        if (!clickAttributionManager.mayOverwriteStoredClick()) {
            ASLogger.debug("Meta deep link parsed but a gated click is still pending; keeping the earlier click")
            return
        }
        val timestampSeconds = Util.calculateCurrentTimestamp()
        // No click id comes with this payload, so resolveClickId gets null.
        val clickId = clickAttributionManager.resolveClickId(null)
        clickAttributionManager.saveClickInfo(clickId, timestampSeconds, false)
        clickAttributionManager.saveDeepLinkParams(params)
        ASLogger.debug("Meta deep link claimed: keys=${params.keys.toList()}")
        // Sent only after start's app_open. Before that the saved click is picked up by the start
        // pipeline.
        if (startAppOpenSent) {
            sendEnrichedAppOpenFromSavedParams()
        }
    }

    /**
     * Only links whose host is a RightLink or branded host and that yield a short-link hash count
     * as resolvable.
     */
    private fun isResolvableShortLink(url: String): Boolean {
        return ShortLinkDetector.shortLinkHash(url) { host ->
            BrandedHostMatcher.isRightlinkHost(host, brandedDomains)
        } != null
    }

    /**
     * Resolves a short link via the backend and processes the reconstructed long link.
     * Returns false when the raw link should be delivered instead.
     */
    internal suspend fun resolveAndProcessShortLink(url: String): Boolean {
        // Returning false makes the caller deliver the raw link, so an opted-out device still gets
        // its deep link without attribution.
        if (isOptedOut) return false
        val hash = ShortLinkDetector.shortLinkHash(url) { host ->
            BrandedHostMatcher.isRightlinkHost(host, brandedDomains)
        } ?: return false
        val baseUrl = ShortLinkDetector.baseUrl(url) ?: return false

        // The lookup goes to the same base URL as the tapped link, with the hash as the last path
        // segment.
        val resolved = apiService.resolveShortLink("$baseUrl/api/v1/short-links/$hash")
        val response = resolved.getOrNull()
        if (response == null) {
            ASLogger.warn(
                "Short link resolve failed for $hash (${resolved.exceptionOrNull()?.message}) — falling back to the raw link"
            )
            return false
        }
        // A non-positive template id cannot be used to rebuild the long URL, so the raw link is
        // delivered instead.
        if (response.templateId <= 0) {
            ASLogger.warn("Short link resolve returned unusable data ($hash) — falling back to the raw link")
            return false
        }
        val longUrl = ShortLinkDetector.reconstructLongUrl(url, response.templateId, response.getSafeParameters())
        if (longUrl == null) {
            ASLogger.warn("Short link reconstruction failed for $hash — falling back to the raw link")
            return false
        }
        ASLogger.info("Short link resolved on-device: $hash → template ${response.templateId}")

        val uri = Uri.parse(longUrl)
        val params = LinkQuery.parameters(uri)
        val rawURL = LinkQuery.forwardableRawURL(uri)
        if (!isOptedOut && rawURL != null) {
            clickAttributionManager.saveRawLinkURL(rawURL)
        }
        // The host class comes from the reconstructed long URL, not from the short link that was
        // tapped.
        processRightlinkParams(params, rawURL, BrandedHostMatcher.classify(uri.host, brandedDomains))
        resolve(
            DeepLinkResult(
                uri = uri,
                queryParams = params,
                isDeferred = false,
                status = DeepLinkStatus.FOUND
            )
        )
        return true
    }

    /**
     * No click is recorded. Only the forwardable raw URL is saved for the next app_open, and the
     * link is dispatched as FOUND.
     */
    internal fun deliverRawDeepLink(url: String) {
        val uri = Uri.parse(url)
        val params = LinkQuery.parameters(uri)
        if (!isOptedOut) {
            LinkQuery.forwardableRawURL(uri)?.let { clickAttributionManager.saveRawLinkURL(it) }
        }
        resolve(
            DeepLinkResult(
                uri = uri,
                queryParams = params,
                isDeferred = false,
                status = DeepLinkStatus.FOUND
            )
        )
    }

    // MAIN SDK API

    fun start(listener: ValneRiaRequestListener?) {
        // Checked before any lock, so an opted-out device never queues a start or touches the
        // lifecycle state.
        if (isOptedOut) {
            ASLogger.warnInProduction("start() ignored — this device opted out of tracking")
            if (listener != null) {
                Util.runOnMain { listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking") }
            }
            return
        }
        var alreadyStarted = false
        synchronized(stateLock) {
            // The branches cover three cases: already started, waiting for the key verdict (queued
            // or refused), or ready to run startCore.
            if (isStarted) {
                ASLogger.info("start ignored: already started")
                alreadyStarted = true
            } else if (!isInitialized) {
                // After the key was rejected nothing will pick a queued start up, so it is answered now.
                if (isKeyRejected) {
                    // The return inside the synchronized block leaves start() entirely.
                    listener?.let { Util.runOnMain { it.onError(RequestError.NO_DEV_KEY.code, "ValneRia dev key rejected") } }
                    return
                }
                // handleKeyValid picks this up and runs startCore with the stored listener.
                isStartRequested = true
                if (listener != null) {
                    pendingStartListener = listener
                }
                ASLogger.info("start requested before init → queued")
                return
            }
        }
        if (!alreadyStarted) {
            // startCore runs outside the lock but re-checks isStarted under it. A racing second
            // caller therefore gets ALREADY_STARTED there.
            startCore(listener)
            return
        }
        if (listener != null) {
            Util.runOnMain { listener.onError(RequestError.ALREADY_STARTED.code, "ValneRia SDK already started") }
        }
    }

    /**
     * Stops delivery and lifecycle tracking but keeps both queues on disk, for the next start() to
     * resume. hasSentInstall and the first-session decision survive, so a restart within the
     * process takes the already-installed path.
     */
    fun stop() {
        ASLogger.debug("SDK → stop() called")
        synchronized(stateLock) {
            if (!isStarted) return
            isStarted = false
            isStartRequested = false
            pendingStartListener = null
            // Cleared so warm taps after stop do not emit an app_open until the next start
            // pipeline has sent its own.
            startAppOpenSent = false
            lastSentAppOpenClickId = null
        }
        // Resets the push handler, so a push open from the stopped session does not carry over
        // into the next start.
        pushNotificationHandler.reset()
        networkMonitor?.stop()
        networkMonitor = null
        eventLoop.halt()
        clickLoop.halt()
        // The process lifecycle takes the observer's removal only on the main thread.
        Util.runOnMain { foregroundTracker?.stop() }
    }

    /**
     * Persisted, so later processes restore it in init, and it takes precedence over CMP consent
     * at start. Example: ad storage refused means both stored ids are cleared at once. With
     * consent granted, ids are fetched only if the SDK is started and none is stored.
     */
    fun setConsentData(newConsent: ValneRiaConsent) {
        val manual = ConsentData.Manual(
            gdpr_applies = newConsent.isUserSubjectToGDPR,
            ad_user_data_enabled = newConsent.hasConsentForDataUsage,
            ad_personalization_enabled = newConsent.hasConsentForAdsPersonalization,
            ad_storage_enabled = newConsent.hasConsentForAdStorage
        )
        consent = manual
        prefsStore.saveManualConsent(manual)
        val gated = manual.isAdStorageDisallowed() || manual.isDataUsageDisallowed()
        if (gated) {
            Util.setGoogleAdId(context, null)
            Util.setOaid(context, null)
        } else {
            refetchAdvertisingIdIfMissing()
        }
        ASLogger.debug(
            "Manual consent applied: gdprApplies=${manual.gdpr_applies}, " +
                "adUserData=${manual.ad_user_data_enabled}, " +
                "adPersonalization=${manual.ad_personalization_enabled}, " +
                "adStorage=${manual.ad_storage_enabled} → advertising identifiers " +
                (if (gated) "GATED" else "allowed")
        )
    }

    /**
     * Null clears the stored answer. The value applies to events built afterwards, while queued
     * events keep the payload they were built with.
     */
    fun setThirdPartySharing(sharing: ValneRiaThirdPartySharing?) {
        val value = sharing?.let { ThirdPartySharing(it.optOut) }
        thirdPartySharing = value
        prefsStore.saveThirdPartySharing(value)
        ASLogger.debug(
            if (value == null) {
                "Third-party sharing cleared: events no longer state the app's own answer"
            } else {
                "Third-party sharing applied: optOut=${value.opt_out}"
            }
        )
    }

    /**
     * Builds the event on the caller's thread and queues it. app_open additionally gets the
     * non-organic hint, foreground time and the one-shot raw link URL.
     */
    fun trackEvent(name: String, params: Map<String, Any?>, listener: ValneRiaRequestListener?) {
        if (isOptedOut) {
            ASLogger.warn("trackEvent ignored — this device opted out of tracking: $name")
            if (listener != null) {
                Util.runOnMain { listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking") }
            }
            return
        }
        ASLogger.debug("Tracking event: $name → $params")
        val isAppOpen = name == "app_open"
        // Records the click id for the push handler, which compares it with its own saved click to
        // avoid a second app_open for the same click.
        if (isAppOpen) {
            (params["click_id"] as? String)?.let { lastSentAppOpenClickId = it }
        }
        // Example: an app_open with a saved click, a click_id param or as_status "Non-organic" is
        // marked true, and one with none of these is false. Other events get null.
        val isNonOrganic: Boolean? = if (isAppOpen) {
            clickAttributionManager.getClickId() != null ||
                params.containsKey("click_id") ||
                (params["as_status"] as? String) == "Non-organic"
        } else {
            null
        }
        val finalParams = if (isAppOpen) {
            // Map plus replaces an existing key, so a caller-supplied fg_time_total_ms is
            // overwritten by the current value.
            params + ("fg_time_total_ms" to currentFgTimeTotalMs())
        } else {
            params
        }
        val rawLinkURL = if (isAppOpen) {
            // Read and cleared in one step, so a saved raw link URL is attached to exactly one
            // app_open.
            clickAttributionManager.getRawLinkURL()?.also { clickAttributionManager.clearRawLinkURL() }
        } else {
            null
        }
        val event = ValneRiaEventBuilder(context).build(
            name,
            finalParams,
            Util.getCustomerUserId(context),
            currentConsentPayload(),
            rawLinkURL
        )
        enqueueForDelivery(event.mapToRequest(isNonOrganic), listener)
    }

    fun trackPurchase(
        productId: String,
        price: Double,
        currency: String,
        token: String,
        listener: ValneRiaRequestListener?
    ) {
        // Price is sent twice, as price and as_revenue, and currency as both currency and
        // as_currency, so the purchase also counts as revenue.
        ASLogger.debug("Tracking purchase: $productId for $price $currency (token: $token)")
        trackEvent(
            "as_purchase",
            mapOf(
                "product_id" to productId,
                "price" to price,
                "currency" to currency,
                "purchase_token" to token,
                "as_revenue" to price,
                "as_currency" to currency
            ),
            listener
        )
    }

    fun logAdRevenue(adRevenueData: ASAdRevenueData, additionalParameters: Map<String, Any>? = null) {
        val revenue = adRevenueData.revenue
        // The explicit isNaN check is needed because NaN <= 0.0 is false, so a NaN revenue would
        // otherwise pass.
        if (revenue.isNaN() || revenue <= 0.0) {
            ASLogger.warn("logAdRevenue: revenue must be > 0, got $revenue. Event dropped.")
            return
        }
        if (revenue > Constants.AD_REVENUE_USD_CAP) {
            ASLogger.warn("logAdRevenue: revenue $revenue exceeds the \$10.0 per-impression cap. Event dropped.")
            return
        }
        // Only the length is checked. Example: "usd" passes, while "EURO" and "" are dropped.
        if (adRevenueData.currencyIso4217Code.length != 3) {
            ASLogger.warn(
                "logAdRevenue: currency must be 3-char ISO code, got '${adRevenueData.currencyIso4217Code}'. Event dropped."
            )
            return
        }
        if (adRevenueData.monetizationNetwork.isBlank()) {
            ASLogger.warn("logAdRevenue: monetizationNetwork must not be empty. Event dropped.")
            return
        }
        ASLogger.debug(
            "Logging ad revenue: $revenue ${adRevenueData.currencyIso4217Code} from ${adRevenueData.mediationNetwork.networkName}"
        )
        val params = mutableMapOf<String, Any>(
            "as_revenue" to revenue,
            "as_currency" to adRevenueData.currencyIso4217Code,
            "as_adrev_source" to adRevenueData.mediationNetwork.networkName,
            "as_adrev_network_name" to adRevenueData.monetizationNetwork
        )
        if (additionalParameters != null) {
            // Added last, so an extra key such as as_revenue overwrites the validated value.
            params.putAll(additionalParameters)
        }
        trackEvent("as_ad_revenue", params, null)
    }

    fun setLogLevel(level: ASLogger.LogLevel, isProd: Boolean = false) {
        ASLogger.debug("Setting logLevel: $level")
        ASLogger.setLogLevel(level, isProd)
    }

    fun setDebugLog(isDebug: Boolean) {
        ASLogger.debug("Setting debug level: $isDebug")
        // true gives DEBUG with the production flag off, and false gives ERROR with it on.
        ASLogger.setLogLevel(
            if (isDebug) ASLogger.LogLevel.DEBUG else ASLogger.LogLevel.ERROR,
            !isDebug
        )
    }

    fun setAppOpenDebounceMs(ms: Long) {
        // Example: -5 becomes 0, which turns off foreground app_open throttling.
        appOpenDebounceMs = ms.coerceAtLeast(0L)
    }

    fun setDeepLinkListener(l: DeepLinkListener) {
        ASLogger.debug("Setting deeplink listener")
        deepLinkDispatcher.setListener(l)
    }

    fun setBrandedDomains(domains: List<String>) {
        // Replaces any earlier set. Every host check, including the push handler's, reads the
        // current set at call time.
        brandedDomains = BrandedHostMatcher.normalize(domains)
    }

    fun setMetaAppId(metaAppId: String) {
        this.metaAppId = metaAppId
    }

    fun handleAppLinkIntent(i: Intent?) {
        ASLogger.debug("Handling app link intent ${i?.dataString}")
        val data = i?.data
        // Only ACTION_VIEW intents that carry data are handled. Anything else returns without
        // dispatching.
        if (i == null || data == null || i.action != Intent.ACTION_VIEW) return

        // An opaque URI, such as a mailto: link, has no parsable query. It is dispatched as FOUND
        // with no params and no attribution.
        if (!data.isHierarchical) {
            resolve(
                DeepLinkResult(
                    uri = data,
                    queryParams = emptyMap(),
                    isDeferred = false,
                    status = DeepLinkStatus.FOUND
                )
            )
            return
        }

        // Short links are resolved asynchronously and return early. On success a warm-tap app_open
        // follows, and on failure the raw link is dispatched.
        if (isResolvableShortLink(data.toString())) {
            sdkScope.launch {
                if (resolveAndProcessShortLink(data.toString())) {
                    emitWarmTapAppOpen()
                } else {
                    deliverRawDeepLink(data.toString())
                }
            }
            return
        }

        val params = LinkQuery.parameters(data)
        val hostClass = BrandedHostMatcher.classify(data.host, brandedDomains)
        val isKnownHost = hostClass != BrandedHostMatcher.LinkHostClass.UNKNOWN
        val rawURL = LinkQuery.forwardableRawURL(data)
        if (!isOptedOut && rawURL != null) {
            clickAttributionManager.saveRawLinkURL(rawURL)
        }
        // Example: pid=x&c=y and pid=x&campaign=y count as attributed, while pid=x alone or c=y
        // alone do not.
        val hasAttribution = params.containsKey("pid") &&
            (params.containsKey("c") || params.containsKey("campaign"))
        // Attribution is recorded only for a known host. An unknown host with attribution
        // parameters gets a warning and the app-link check instead.
        if (isKnownHost && hasAttribution) {
            processRightlinkParams(params, rawURL, hostClass)
            emitWarmTapAppOpen()
        } else {
            if (hasAttribution) {
                ASLogger.warn(
                    "Deep link from ${data.host} carries attribution parameters but the host is not a " +
                        "known RightLink or branded domain; call setBrandedDomains() before start() or " +
                        "this link earns no attribution"
                )
            }
            processMetaAppLinkIfPresent(i, params)
        }
        // Every hierarchical link that is not a short link reaches the listener as FOUND, whether
        // or not it earned attribution.
        resolve(
            DeepLinkResult(
                uri = data,
                queryParams = params,
                isDeferred = false,
                status = DeepLinkStatus.FOUND
            )
        )
    }

    fun addPushNotificationDeepLinkPath(path: List<String>) {
        // Forwarded to the push handler, which uses the path when looking for a deep link in a
        // payload.
        pushNotificationHandler.addDeepLinkPath(path)
    }

    @Suppress("DEPRECATION")
    fun handlePushNotification(extras: Bundle?): Boolean {
        if (extras == null) return false
        // Values that cannot be read are kept as null.
        val payload = runCatching {
            // Each value is read on its own, so one unreadable entry becomes null without losing
            // the rest. The outer runCatching covers a failure reading the key set itself.
            extras.keySet().associateWith { key -> runCatching { extras.get(key) }.getOrNull() }
        }
        val error = payload.exceptionOrNull()
        if (error == null) {
            return handlePushNotification(payload.getOrThrow())
        }
        ASLogger.warn("[Push] Failed to read push extras Bundle: ${error.message}")
        return false
    }

    fun handlePushNotification(payload: Map<String, Any?>): Boolean {
        return try {
            // Any exception from payload handling becomes false instead of reaching the host app.
            pushNotificationHandler.handle(payload)
        } catch (e: Exception) {
            ASLogger.warn("[Push] Failed to process push payload: ${e.message}")
            false
        }
    }

    fun setCustomerUserId(cuid: String) {
        // Stored and read when each event is built. Events already queued keep the value they were
        // built with.
        Util.setCustomerUserId(context, cuid)
    }

    /**
     * Synchronous: loads or creates the same UUID that init warms on IO.
     */
    fun getValneRiaDeviceId(): String = Util.getOrCreateUUID(context)

    fun isStarted(): Boolean = isStarted

    fun setCollectOaid(isCollect: Boolean) {
        collectOaid = isCollect
        // The stored OAID is cleared whatever the new value is. Enabling collection takes effect
        // on the next advertising-id fetch.
        Util.setOaid(context, null)
    }

    fun setOaidData(oaid: String) {
        // Stored without a consent check. withRefreshedIdentifiers still strips it at send time
        // when consent gates ad identifiers.
        Util.setOaid(context, oaid)
    }

    fun enableTCFDataCollection(enabled: Boolean) {
        // Must be called before start() to affect the CMP read in startCore. refreshConsent reads
        // it on every call.
        enableTcfDataCollection = enabled
    }

    fun enableGPPDataCollection(enabled: Boolean) {
        enableGppDataCollection = enabled
    }

    /**
     * Synchronized on this instance, so two refreshes cannot interleave their consent writes. The
     * refresher reads and writes consent through the passed lambdas.
     */
    @Synchronized
    fun refreshConsent(hint: ConsentHint, options: ConsentOptions): ConsentSnapshot {
        val snapshot = consentRefresher.refresh(
            hint,
            options,
            tcfEnabledForRefresh(),
            enableGppDataCollection,
            { consent as? ConsentData.Manual },
            { consent },
            { updated -> consent = updated },
            { updated -> gppConsent = updated }
        )
        // After the refresh, identifiers are fetched if consent now allows them and none is
        // stored. Gated identifiers are stripped from events at send time.
        refetchAdvertisingIdIfMissing()
        return snapshot
    }

    /**
     * Becomes true only once the backend accepts the dev key, not when construction finishes.
     */
    fun isInitialized(): Boolean = isInitialized
}
