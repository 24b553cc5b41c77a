package com.valneria.sdk.core.attribution

/**
 * Decoded view of a Meta install referrer.
 */
data class MetaInstallReferrerDetails(
    /** Attribution reference forwarded as `referrer`. */
    val installReferrer: String,
    /** Ad-click time in epoch seconds. */
    val actualTimestampSec: Long,
    /** `true` when the referrer marks a Meta click-to-download (`is_ct`). */
    val isCt: Boolean,
    /** Which referrer shape was decoded, for diagnostics. */
    val source: String,
)
