package com.valneria.sdk.core.deeplink

import android.net.Uri

/**
 * Thread-safety: value object — all fields are constructor-time `val`s.
 */

public data class DeepLinkResult(
    val uri: Uri?,
    val queryParams: Map<String, String>? = null,
    val isDeferred: Boolean,
    val status: DeepLinkStatus,
    val error: DeepLinkError? = null,

    // sub1-sub5: optional sub-parameters, null when absent.
    val sub1: String? = null,
    val sub2: String? = null,
    val sub3: String? = null,
    val sub4: String? = null,
    val sub5: String? = null,
    /**
     * Whether the session entered through install. Stamped at the dispatch boundary;
     * defaults to true.
     */
    val isFirstSession: Boolean = true,
)
