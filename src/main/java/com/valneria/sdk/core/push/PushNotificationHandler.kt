package com.valneria.sdk.core.push

import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants

/**
 * Core of RightLink push-notification deep linking: it resolves the link from the
 * payload, gates it to RightLink domains, deduplicates it, applies it as attribution
 * via [processRightlink], and coordinates a push open that arrives before APP_OPEN.
 *
 * Standalone and easy to unit-test: it depends only on functions, so the SDK
 * wires in the real attribution/analytics operations.
 *
 * Thread-safe: every public entry point is synchronized.
 *
 * @param isRightlinkHost host allow-list check
 * @param processRightlink long-link attribution
 * @param isShortRightlink shape-only short-link check
 * @param processShortRightlink resolves a short link and applies it as attribution;
 *        the callback fires once it is done (the open coordination waits for it)
 * @param getSavedClickId current click_id, if any
 * @param isStartAppOpenSent whether the start APP_OPEN was already sent
 * @param getLastSentAppOpenClickId click_id carried by the last sent APP_OPEN, if any
 * @param reserveAppOpenDebounce engage the APP_OPEN debounce
 * @param sendEnrichedAppOpen emit a fresh APP_OPEN with the current params
 * @param snapshotAppOpenParams frozen copy of the analytics params for a pending open
 * @param sendAppOpenFromSnapshot emit APP_OPEN from a frozen snapshot
 * @param nowMs clock for the 10-second dedup window
 */
internal class PushNotificationHandler(
    private val isRightlinkHost: (String?) -> Boolean,
    private val processRightlink: (String, Map<String, String>) -> Unit,
    private val isShortRightlink: (String) -> Boolean,
    private val processShortRightlink: (String, onComplete: () -> Unit) -> Unit,
    private val getSavedClickId: () -> String?,
    private val isStartAppOpenSent: () -> Boolean,
    private val getLastSentAppOpenClickId: () -> String?,
    private val reserveAppOpenDebounce: () -> Unit,
    private val sendEnrichedAppOpen: () -> Unit,
    private val snapshotAppOpenParams: () -> Map<String, Any>,
    private val sendAppOpenFromSnapshot: (Map<String, Any>, String) -> Unit,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {

    /**
     * A push open buffered because the start APP_OPEN had not been sent yet.
     *
     * @property clickId click_id saved when the push was handled, if any.
     * @property url RightLink URL the push carried.
     * @property params frozen APP_OPEN analytics params for a re-send.
     */
    data class PendingPushOpen(
        val clickId: String?,
        val url: String,
        val params: Map<String, Any>
    )

    /** Configured key paths into the push payload. */
    private val deepLinkPaths = mutableListOf<List<String>>()

    /** Pending push open, null when nothing is buffered. */
    var pendingPushOpen: PendingPushOpen? = null
        private set

    /** Recently handled links with their handling time in ms (dedup cache). */
    private val recentlyHandled = LinkedHashMap<String, Long>()

    /** Register another key path holding a push URL (e.g. `listOf("link")`). */
    @Synchronized
    fun addDeepLinkPath(path: List<String>) {
        // An empty path would resolve to the whole payload map. An empty key would be looked up
        // literally.
        if (path.isEmpty() || path.any { it.isEmpty() }) {
            ASLogger.warn("[Push] Ignoring empty push deep link path")
            return
        }
        deepLinkPaths.add(path)
        ASLogger.debug("[Push] Registered payload path: ${path.joinToString(" → ")}")
    }

    /**
     * Returns true if the raw push data was handled (and the caller should stop
     * processing), false for non-RightLink payloads that should fall through to
     * regular handling.
     */
    @Synchronized
    fun handle(payload: Map<*, *>): Boolean {
        // Registering any path replaces the default rather than adding to it. The list is copied
        // so the walk below works on a fixed list.
        val paths = if (deepLinkPaths.isEmpty()) listOf(DEFAULT_DEEP_LINK_PATH) else deepLinkPaths.toList()
        val link = PushPayloadLinkExtractor.extractLink(payload, paths) ?: run {
            ASLogger.debug("[Push] No link found under registered payload paths")
            return false
        }

        // RightLink host allow-list. Third-party push links pass through to regular handling.
        if (!isRightlinkHost(PushPayloadLinkExtractor.hostOf(link))) {
            ASLogger.debug("[Push] Ignoring non-RightLink URL in push payload: $link")
            return false
        }

        // Strict long-link / valid short-link shape, checked before any deduplication
        // or resolution.
        val isLongLink = PushPayloadLinkExtractor.hasRequiredAttributionParams(link)
        // Links rejected here return false and are never added to the dedup cache.
        if (!isLongLink && !isShortRightlink(link)) {
            ASLogger.warn(
                "[Push] RightLink in push payload is neither a long URL (pid + c query parameters) " +
                    "nor a valid short link (/s + 14 hex) — ignoring: $link"
            )
            return false
        }

        val now = nowMs()
        // Expired entries are pruned before the lookup, so the cache only holds links handled in
        // the last 10 s. An entry exactly 10_000 ms old counts as expired: handled at 1_000, a
        // redelivery at 10_999 is dropped, one at 11_000 is handled again.
        recentlyHandled.entries.removeAll { now - it.value >= DEDUP_WINDOW_MS }
        if (recentlyHandled.containsKey(link)) {
            ASLogger.debug("[Push] Duplicate payload within ${DEDUP_WINDOW_MS / Constants.ONE_SECOND}s — deduplicated")
            // A duplicate still returns true, so the caller stops processing it instead of
            // treating it as a regular push.
            return true
        }
        // The link is recorded before attribution or short-link resolution starts. A redelivery
        // while resolution is still running is therefore deduplicated too.
        recentlyHandled.set(link, now)

        // The debounce is engaged for both long and short links, before any attribution is
        // applied.
        reserveAppOpenDebounce()

        if (!isLongLink) {
            // Short link: resolve it first; the open coordination runs once it completes.
            processShortRightlink(link) {
                completeOpenCoordination(link)
            }
            return true
        }

        val params = PushPayloadLinkExtractor.parseQueryParams(link)
        processRightlink(link, params)
        completeOpenCoordination(link)
        return true
    }

    /**
     * Once the push link has been applied: if the start APP_OPEN was already sent,
     * send an enriched one when a click_id is present; otherwise buffer the push
     * open for [flushPendingPushOpen].
     */
    @Synchronized
    private fun completeOpenCoordination(url: String) {
        if (isStartAppOpenSent()) {
            if (getSavedClickId() != null) {
                sendEnrichedAppOpen()
            } else {
                ASLogger.debug("[Push] Params already consumed by an earlier APP_OPEN — no re-send")
            }
        } else {
            val clickId = getSavedClickId()
            // A later push overwrites an earlier pending open; only the most recent one is kept.
            pendingPushOpen = PendingPushOpen(
                clickId = clickId,
                url = url,
                // Frozen analytics snapshot for a potential re-send
                params = snapshotAppOpenParams()
            )
            ASLogger.debug("[Push] start() APP_OPEN not sent yet — push open pending")
        }
    }

    /**
     * Sends the buffered push open as an APP_OPEN from its snapshot, unless the last
     * sent APP_OPEN already carried its click_id or the snapshot has no click params.
     */
    @Synchronized
    fun flushPendingPushOpen() {
        val pending = pendingPushOpen ?: return
        // The pending open is cleared before any check, so it is considered at most once, even
        // when nothing ends up being sent.
        pendingPushOpen = null
        // No click_id was saved when the push was handled, so there is nothing to enrich.
        val clickId = pending.clickId ?: return
        if (getLastSentAppOpenClickId() == clickId) {
            ASLogger.debug("[Push] start() APP_OPEN already carried the push params — no re-send")
            return
        }
        // The snapshot is checked on its own, because it was taken separately from the saved
        // click_id.
        if (pending.params["click_id"] == null) {
            ASLogger.debug("[Push] Pending push open has no click params — no re-send")
            return
        }
        ASLogger.info("[Push] start() APP_OPEN raced ahead of the push params — sending enriched APP_OPEN")
        sendAppOpenFromSnapshot(pending.params, clickId)
    }

    /** Forget transient push state. Registered deep-link paths are kept. */
    @Synchronized
    fun reset() {
        // The dedup cache is also kept, so a redelivery within the window is still ignored after
        // reset.
        pendingPushOpen = null
    }

    companion object {
        /** Default payload path: the `as_push_link` key of a push `data` object. */
        val DEFAULT_DEEP_LINK_PATH = listOf("as_push_link")

        /** Deduplication window for re-delivered pushes (10 seconds). */
        const val DEDUP_WINDOW_MS = 10_000L
    }
}
