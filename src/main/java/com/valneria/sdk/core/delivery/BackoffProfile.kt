package com.valneria.sdk.core.delivery

/** Per-event-class backoff timing window. */
internal enum class BackoffProfile(val baseMs: Long, val capMs: Long) {
    /** 200 ms base, 1 h cap. */
    INSTALL(200, 3_600_000),
    /** 2 min base, 24 h cap. */
    STANDARD(120_000, 86_400_000),
    /** 200 ms base, 1 h cap. */
    CLICK(200, 3_600_000),
}
