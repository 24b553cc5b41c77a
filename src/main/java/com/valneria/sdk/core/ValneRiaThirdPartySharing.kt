/*
 * Wraps a third-party sharing choice in one optOut flag; instances come only from optedOut or
 * allowed, and equality, hashing and text depend on that flag alone.
 */
package com.valneria.sdk.core

class ValneRiaThirdPartySharing private constructor(
    val optOut: Boolean
) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is ValneRiaThirdPartySharing && optOut == other.optOut)

    override fun hashCode(): Int = optOut.hashCode()

    override fun toString(): String = "ValneRiaThirdPartySharing(optOut=$optOut)"

    companion object {
        /** Opt out of sharing user data with third parties. */
        @JvmStatic
        fun optedOut() = ValneRiaThirdPartySharing(true)
        /**
         * Sets optOut to false, so every allowed() result equals every other.
         */
        @JvmStatic
        fun allowed() = ValneRiaThirdPartySharing(false)
    }
}
