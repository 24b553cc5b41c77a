package com.valneria.sdk.core

import com.valneria.sdk.core.delivery.DeliveryLoop

/** Sends the head of the event buffer and returns its outcome for the delivery loop. */
private suspend fun ValneRiaSDK.sendEventHeadOutcome(): DeliveryLoop.HeadOutcome = sendEventHead()
