package com.valneria.sdk.core

/** Runs the event buffer's persist callback. */
private fun persistEventBuffer(persist: () -> Unit) = persist()
