package com.valneria.sdk.core

// Reports to the listener, as an error, that the device opted out of tracking.
internal fun reportTrackingOptedOut(listener: ValneRiaRequestListener) =
    listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking")
