package com.valneria.sdk.core

/** Reports success to the listener. */
private fun notifySuccess(listener: ValneRiaRequestListener) = listener.onSuccess()
