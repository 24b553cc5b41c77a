package com.valneria.sdk.core

import com.valneria.sdk.core.delivery.DeliveryLoop

/** Sends the head of the click buffer and returns its outcome for the delivery loop. */
private suspend fun ValneRiaSDK.sendClickHeadOutcome(): DeliveryLoop.HeadOutcome = sendClickHead()
