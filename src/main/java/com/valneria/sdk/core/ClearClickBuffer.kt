/*
 * Wraps a PersistentClickBuffer as a no-argument function that clears the buffer when invoked.
 */
package com.valneria.sdk.core

internal class ClearClickBuffer(private val receiver: PersistentClickBuffer) : () -> Unit {
    override fun invoke() {
        receiver.clear()
    }
}
