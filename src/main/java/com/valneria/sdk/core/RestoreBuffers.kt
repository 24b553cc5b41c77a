package com.valneria.sdk.core

/**
 * Restores the persisted buffers and starts the delivery loops.
 *
 * `restore()` loads anything persisted back into the in-memory queue. After the restore we
 * re-check opt-out: if the device opted out, buffered entries are cleared instead of triggering
 * both delivery loops.
 */
internal fun ValneRiaSDK.restoreBuffers() {
    eventBuffer.restore()
    clickBuffer.restore()
    // Checked after restore so entries persisted before opting out are also dropped, never
    // delivered.
    if (isOptedOut) {
        eventBuffer.clear()
        clickBuffer.clear()
    } else {
        clickLoop.trigger()
        eventLoop.trigger()
    }
}
