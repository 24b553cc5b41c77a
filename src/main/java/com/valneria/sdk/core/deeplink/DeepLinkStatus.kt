/*
 * Outcome of a lookup; once a FOUND is admitted, the dispatcher discards later non-FOUND results.
 */
package com.valneria.sdk.core.deeplink

public enum class DeepLinkStatus {
    FOUND,
    NOT_FOUND,
    ERROR,
}
