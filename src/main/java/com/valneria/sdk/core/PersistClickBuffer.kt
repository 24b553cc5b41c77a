package com.valneria.sdk.core

/** Runs the click buffer's persist callback. */
internal fun persistClickBuffer(persist: () -> Unit) = persist()
