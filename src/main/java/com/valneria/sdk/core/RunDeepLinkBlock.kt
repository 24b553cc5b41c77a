package com.valneria.sdk.core

/** Runs a deep-link callback block. */
private fun runDeepLinkBlock(block: () -> Unit) = block()
