/*
 * Lists consent hints; TCF and GPP_US_NAT are deprecated and no longer select a source.
 */
package com.valneria.sdk.core

enum class ConsentHint {
    AUTO,
    @Deprecated("Hints no longer select a source. Enable an axis with enableTCFDataCollection.") TCF,
    @Deprecated("Hints no longer select a source. Enable an axis with enableGPPDataCollection.") GPP_US_NAT
}
