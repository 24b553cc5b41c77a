/*
 * Handles uncaught coroutine exceptions by logging them as errors.
 */
package com.valneria.sdk.core

import com.valneria.sdk.utils.ASLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registering under CoroutineExceptionHandler.Key lets coroutines look this element up as their
 * exception handler.
 */
internal class UncaughtErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        ASLogger.error("Uncaught error in SDK background task: $exception")
    }
}
