package com.valneria.sdk.core

import com.valneria.sdk.utils.Constants
import java.io.File

/**
 * Click queue of at most [capacity] entries, persisted to [Constants.CLICK_BUFFER_FILE_NAME] in
 * [dir]. Entries are matched by `click_uuid`.
 */
internal class PersistentClickBuffer(
    dir: File,
    capacity: Int,
    schedulePersist: (persist: () -> Unit) -> Unit
) : PersistentBuffer<QueuedClick>(
    file = File(dir, Constants.CLICK_BUFFER_FILE_NAME),
    capacity = capacity,
    elementType = QueuedClick::class.java,
    keyOf = { it.click_uuid },
    withRetryIncremented = { it.copy(retry_count = (it.retry_count ?: 0) + 1) },
    schedulePersist = schedulePersist
)
