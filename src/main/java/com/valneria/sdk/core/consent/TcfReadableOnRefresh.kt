package com.valneria.sdk.core.consent

/**
 * TCF consent counts as readable on refresh unless [chosen] is explicitly false;
 * null is treated as readable.
 */
internal fun tcfReadableOnRefresh(chosen: Boolean?): Boolean =
    chosen != false
