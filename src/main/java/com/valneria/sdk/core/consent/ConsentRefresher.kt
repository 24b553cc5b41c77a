package com.valneria.sdk.core.consent

import android.content.Context
import com.valneria.sdk.core.ConsentHint
import com.valneria.sdk.core.ConsentOptions
import com.valneria.sdk.core.ConsentSnapshot
import com.valneria.sdk.core.ConsentSource
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Util

/**
 * Single-owner consent refresher.
 * Handles all consent precedence logic; refreshes are synchronized and idempotent.
 * 
 * Precedence order:
 * 1. Manual override (user-provided MANUAL consent)
 * 2. TCF (IAB TCF v2 consent string)
 * 3. GPP US National
 * 4. None (no consent set)
 */
internal class ConsentRefresher(private val context: Context) {
    
    // Cache the last applied snapshot for idempotency
    @Volatile
    private var lastAppliedSnapshot: ConsentSnapshot? = null
    
    // Track whether we have already warned about a CMP that has written consent keys
    // while NO collector is enabled - i.e. the SDK reads and forwards nothing from
    // it for this device. One-time warning.
    @Volatile
    private var cmpUnreadWarned = false

    /**
     * A Consent Management Platform (CMP) is present on this device - it has
     * written consent keys - but neither `enableTCFDataCollection(true)` nor
     * `enableGPPDataCollection(true)` was called, so the CMP is ignored. Warn once
     * so the cause is visible.
     *
     * A GPP-only setup (GPP enabled, TCF disabled) does not warn; only the
     * "CMP present but no collector enabled at all" case does.
     *
     * The detection itself lives in [ConsentData.detectCmp]; this method only
     * decides whether to emit.
     */
    private fun warnIfCmpPresentButUnread(cmpDetected: Boolean, tcfEnabled: Boolean, gppEnabled: Boolean) {
        // No CMP means there is nothing being ignored, so there is nothing to warn about.
        if (!cmpDetected) return
        if (tcfEnabled || gppEnabled) return // a collector IS enabled - consent IS read
        // This is only called from the synchronized refresh, so this check and the set below
        // cannot race.
        if (cmpUnreadWarned) return
        cmpUnreadWarned = true
        ASLogger.warnInProduction(
            "valneria_cmp_present_but_collection_disabled: a CMP has written consent keys on this " +
                "device, but neither enableTCFDataCollection(true) nor enableGPPDataCollection(true) was " +
                "called, so no consent is read or forwarded."
        )
    }

    /**
     * Resets the live consent via [setConsent] with null, unless there is no
     * current consent or it is itself already a withdrawal (ad storage or data
     * usage disallowed), which is kept.
     */
    private fun dropWithdrawnConsent(current: ConsentData?, setConsent: (ConsentData?) -> Unit) {
        // A null consent leaves nothing to reset. A withdrawal is kept so that it is not lost when
        // no CMP source is active.
        val keep = current == null ||
            current.isAdStorageDisallowed() || current.isDataUsageDisallowed()
        if (!keep) setConsent(null)
    }

    /**
     * Effective per-flag decisions as a pure function of the current consent.
     * Manual consent supplies its flags directly, TCF derives them from the
     * disallow checks, anything else leaves them null.
     */
    data class EffectiveFlags(
        val adUserDataEnabled: Boolean?,
        val adPersonalizationEnabled: Boolean?,
        val adStorageEnabled: Boolean?
    )

    /**
     * For TCF, each flag is the negation of its disallow check. A GPP consent falls through to
     * null flags, like no consent.
     */
    private fun computeEffectiveFlags(current: ConsentData?): EffectiveFlags = when (current) {
        is ConsentData.Manual -> EffectiveFlags(
            adUserDataEnabled = current.ad_user_data_enabled,
            adPersonalizationEnabled = current.ad_personalization_enabled,
            adStorageEnabled = current.ad_storage_enabled
        )
        is ConsentData.TCF -> EffectiveFlags(
            adUserDataEnabled = !current.isDataUsageDisallowed(),
            adPersonalizationEnabled = !current.isPersonalizationDisallowed(),
            adStorageEnabled = !current.isAdStorageDisallowed()
        )
        else -> EffectiveFlags(null, null, null) // GPP/none: not applied
    }

    /**
     * Consent gating: clear the stored advertising IDs when [current]'s effective
     * consent is a withdrawal.
     */
    private fun applyConsentGating(current: ConsentData?) {
        // Either disallow check alone is enough to clear both the Google ad ID and the OAID. Null
        // consent clears nothing.
        if (current != null && (current.isAdStorageDisallowed() || current.isDataUsageDisallowed())) {
            Util.setGoogleAdId(context, null)
            Util.setOaid(context, null)
        }
    }

    /** Manual branch -> MANUAL snapshot reading exactly what was just applied. */
    private fun buildSnapshotFromManual(
        m: ConsentData.Manual,
        gppPresent: Boolean,
        cmpDetected: Boolean
    ): ConsentSnapshot = ConsentSnapshot(
        source = ConsentSource.MANUAL,
        gdprApplies = if (m.gdpr_applies) 1 else 0,
        tcStringPresent = false,
        gppPresent = gppPresent,
        adUserDataEnabled = m.ad_user_data_enabled,
        adPersonalizationEnabled = m.ad_personalization_enabled,
        adStorageEnabled = m.ad_storage_enabled,
        appliedAtMillis = System.currentTimeMillis(),
        cmpDetected = cmpDetected
    )

    /** Idempotency: every field except the timestamp and CMP detection unchanged. */
    private fun isSnapshotEqual(a: ConsentSnapshot?, b: ConsentSnapshot): Boolean {
        // Timestamp and cmpDetected are left out on purpose. Two refreshes that differ only in
        // time, say 1000 and 2000, compare equal, and the stored snapshot keeps the 1000
        // timestamp.
        if (a == null) return false
        return a.source == b.source &&
            a.gdprApplies == b.gdprApplies &&
            a.tcStringPresent == b.tcStringPresent &&
            a.gppPresent == b.gppPresent &&
            a.adUserDataEnabled == b.adUserDataEnabled &&
            a.adPersonalizationEnabled == b.adPersonalizationEnabled &&
            a.adStorageEnabled == b.adStorageEnabled
    }

    /**
     * Decision log (applied / unchanged (idempotent) / manual active -> retain),
     * routed through [ASLogger.debug]. Every snapshot read is null-safe.
     */
    private fun logDecision(reason: String, snapshot: ConsentSnapshot?) {
        // Throwable is caught so that a logger or format failure never escapes refresh.
        try {
            ASLogger.debug("[Consent] %s \u2192 source=%s, gdprApplies=%s, storage=%s, userData=%s, personalization=%s",
                reason,
                snapshot?.source?.name ?: "unknown",
                snapshot?.gdprApplies?.toString() ?: "null",
                snapshot?.adStorageEnabled?.toString() ?: "null",
                snapshot?.adUserDataEnabled?.toString() ?: "null",
                snapshot?.adPersonalizationEnabled?.toString() ?: "null"
            )
        } catch (ignored: Throwable) {
            // Logging must NEVER crash the SDK.
        }
    }

    /**
     * Re-evaluates consent and returns the resulting snapshot.
     *
     * 1. Detect a CMP and, if enabled, load GPP consent from the provider's candidates.
     * 2. [setGppConsent] is always called with the loaded GPP consent (or null).
     * 3. Manual consent present -> MANUAL snapshot, returned immediately.
     * 4. Else TCF (if enabled and loaded) -> applied via [setConsent], IDs gated.
     * 5. Else GPP_US_NAT or NONE -> non-withdrawn live consent is reset.
     * 6. The snapshot is stored unless unchanged from the last applied one.
     */
    @Synchronized
    fun refresh(
        hint: ConsentHint,
        options: ConsentOptions,
        tcfEnabled: Boolean = false,
        gppEnabled: Boolean = false,
        getManualConsent: () -> ConsentData.Manual?,
        getCurrentConsent: () -> ConsentData?,
        setConsent: (ConsentData?) -> Unit,
        setGppConsent: (ConsentData.GPP?) -> Unit
    ): ConsentSnapshot {
        // The timestamp stamped on every non-manual snapshot.
        val now = System.currentTimeMillis()

        // With no prefs provider, detection and both loaders receive an empty candidate list.
        val candidates = options.prefsProvider?.getCandidates(context) ?: emptyList()

        val snapshotCmpDetected = ConsentData.detectCmp(context, candidates)

        // Warn once if a CMP is present but no collector is enabled.
        warnIfCmpPresentButUnread(snapshotCmpDetected, tcfEnabled, gppEnabled)

        // The null branch keeps a disabled GPP collector from leaving stale GPP consent, since the
        // value is always written below.
        val gppConsent: ConsentData.GPP?
        if (gppEnabled) {
            gppConsent = ConsentData.loadGppConsent(context, candidates)
        } else {
            gppConsent = null
        }
        // This is false whenever GPP collection is disabled, even if a CMP wrote GPP keys.
        val gppPresent = gppConsent != null
        // `setGppConsent` ALWAYS (idempotent). ONE write, shared by every branch.
        setGppConsent(gppConsent)

        // Manual consent takes precedence over any CMP consent.
        val manualConsent = getManualConsent()
        if (manualConsent != null) {
            // The manual branch never loads TCF, so tcStringPresent is false here. Its timestamp
            // is taken inside the builder, not from now.
            val snapshotManual = buildSnapshotFromManual(manualConsent, gppPresent, snapshotCmpDetected)
            logDecision("manual active \u2192 retain", snapshotManual)
            // This store skips the equality check. The next non-manual refresh then compares
            // against a MANUAL snapshot, so its source differs and it is logged as applied.
            lastAppliedSnapshot = snapshotManual
            return snapshotManual
        }

        // Manual absent -> TCF preferred over GPP; otherwise no consent source.
        val tcfConsent: ConsentData.TCF? = if (tcfEnabled) ConsentData.loadCMPConsent(context, candidates) else null
        // TCF outranks GPP. tcfConsent is null whenever TCF collection is disabled, so GPP or NONE
        // is used instead.
        val source: ConsentSource = when {
            tcfConsent != null -> ConsentSource.TCF
            gppPresent -> ConsentSource.GPP_US_NAT
            else -> ConsentSource.NONE
        }

        // MANUAL is unreachable here (the branch above returned).
        val snapshot: ConsentSnapshot = when (source) {
            ConsentSource.TCF -> {
                // `tcfConsent` is non-null on this arm by the when() above.
                setConsent(tcfConsent)
                // Gate on the consent as it stands after the call.
                applyConsentGating(getCurrentConsent())
                // Flags are read back from the live consent, not from tcfConsent, so the snapshot
                // reports what the setter actually left in place.
                val flags = computeEffectiveFlags(getCurrentConsent())
                ConsentSnapshot(
                    source = ConsentSource.TCF,
                    gdprApplies = tcfConsent?.gdpr_applies,
                    tcStringPresent = true,
                    gppPresent = gppPresent,
                    adUserDataEnabled = flags.adUserDataEnabled,
                    adPersonalizationEnabled = flags.adPersonalizationEnabled,
                    adStorageEnabled = flags.adStorageEnabled,
                    appliedAtMillis = now,
                    cmpDetected = snapshotCmpDetected
                )
            }
            ConsentSource.GPP_US_NAT -> {
                // A withdrawal survives when TCF is gone. Only non-withdrawn consent is reset to
                // null, and after that reset the flags below come out null.
                dropWithdrawnConsent(getCurrentConsent(), setConsent)
                val flags = computeEffectiveFlags(getCurrentConsent())
                ConsentSnapshot(
                    source = ConsentSource.GPP_US_NAT,
                    gdprApplies = null,
                    tcStringPresent = false,
                    gppPresent = true,
                    adUserDataEnabled = flags.adUserDataEnabled,
                    adPersonalizationEnabled = flags.adPersonalizationEnabled,
                    adStorageEnabled = flags.adStorageEnabled,
                    appliedAtMillis = now,
                    cmpDetected = snapshotCmpDetected
                )
            }
            ConsentSource.NONE -> {
                // Same rule as the GPP arm. A stored withdrawal outlives the CMP that produced it,
                // and any other consent is cleared.
                dropWithdrawnConsent(getCurrentConsent(), setConsent)
                val flags = computeEffectiveFlags(getCurrentConsent())
                ConsentSnapshot(
                    source = ConsentSource.NONE,
                    gdprApplies = null,
                    tcStringPresent = false,
                    gppPresent = false,
                    adUserDataEnabled = flags.adUserDataEnabled,
                    adPersonalizationEnabled = flags.adPersonalizationEnabled,
                    adStorageEnabled = flags.adStorageEnabled,
                    appliedAtMillis = now,
                    cmpDetected = snapshotCmpDetected
                )
            }
            // All other sources are handled above. Reaching this arm throws IllegalStateException.
            ConsentSource.MANUAL -> error("Manual handled earlier")
        }

        // Idempotent apply (skip if unchanged) + log.
        return if (isSnapshotEqual(lastAppliedSnapshot, snapshot)) {
            logDecision("unchanged (idempotent)", snapshot)
            snapshot
        } else {
            logDecision("applied", snapshot)
            lastAppliedSnapshot = snapshot
            snapshot
        }
    }
}
