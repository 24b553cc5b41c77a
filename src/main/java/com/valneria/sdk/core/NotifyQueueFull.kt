package com.valneria.sdk.core

import com.valneria.sdk.core.network.ValneriaInAppEventRequest

/** Reports to the listener that the event was dropped because the queue is full. */
private fun notifyQueueFull(
    listener: ValneRiaRequestListener,
    event: ValneriaInAppEventRequest,
) = listener.onError(
    RequestError.QUEUE_FULL.code,
    "Event queue full — event dropped: ${event.event_name}",
)
