/*
 * Wraps a buffer so that clearing it can be passed as a no-argument function.
 */
package com.valneria.sdk.core

/** Callable reference to [PersistentEventBuffer.clear]. */
private class ClearEventBuffer(private val buffer: PersistentEventBuffer) : () -> Unit {
    override fun invoke() = buffer.clear()
}
