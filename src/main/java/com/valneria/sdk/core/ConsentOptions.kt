/*
 * Holds consent settings, where prefsProvider is the only field not deprecated, and default_
 * builds a standard instance.
 */
package com.valneria.sdk.core

data class ConsentOptions(
    @Deprecated("No longer used. TCF alone decides the GDPR axis; GPP has its own.")
    val preferTcfWhenBothPresent: Boolean,
    @Deprecated("No longer used. Every section a CMP writes is forwarded.")
    val gppUsNatSid: Int,
    @Deprecated("No longer used. Name the store with prefsProvider instead.", ReplaceWith("prefsProvider"))
    val allowPrefsScan: Boolean,
    @Deprecated("No longer used. Every section a CMP writes is forwarded.")
    val enableUsNatMapping: Boolean,
    val prefsProvider: IabPrefsProvider?
) {
    companion object {
        /**
         * The arguments are positional: true, 7, false and false fill the four deprecated fields
         * in order, and null leaves prefsProvider unset.
         */
        @JvmStatic fun default_(): ConsentOptions = ConsentOptions(true, 7, false, false, null)
    }
}
