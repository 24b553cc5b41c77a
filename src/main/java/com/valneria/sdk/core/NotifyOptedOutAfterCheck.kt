package com.valneria.sdk.core

/** Reports to the listener that the device opted out of tracking. */
private fun notifyOptedOutAfterCheck(listener: ValneRiaRequestListener) =
    listener.onError(RequestError.STOP_TRACKING.code, "Device opted out of tracking")
