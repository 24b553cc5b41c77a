package com.valneria.sdk.core.deeplink

import android.net.Uri
import com.valneria.sdk.core.network.ApiService
import com.valneria.sdk.utils.Util
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Resolves a deferred deep link from the backend.
 */
class DeferredDeepLinkResolver(
    private val scope: CoroutineScope,
    private val apiService: ApiService
) {

    /**
     * Runs the lookup and hands [onResult] a [DeferredLookup] at most once.
     * [DeferredLookup.qualified] reports whether an advertising id or token was given.
     * If the job completes without having emitted, an unexpected-error result is emitted.
     */
    fun fetch(
        appId: String,
        advertisingId: String?,
        token: String?,
        onResult: (DeferredLookup) -> Unit
    ) {
        // True when either the advertising id or the token has a non-blank value. For example, a
        // null id with token "t" counts as qualified.
        val qualified = !advertisingId.isNullOrBlank() || !token.isNullOrBlank()
        // Both the body and the completion handler below can emit, so compareAndSet lets only the
        // first one reach onResult.
        val emitted = AtomicBoolean(false)
        val emitOnce: (DeferredLookup) -> Unit = {
            if (emitted.compareAndSet(false, true)) {
                onResult(it)
            }
        }

        scope.launch {
            // SocketTimeoutException, UnknownHostException and ConnectException are all
            // IOExceptions, so they must be matched before the IOException branch. Otherwise they
            // would be reported as NETWORK.
            val response = apiService.getDeferredDeepLink(
                appId = appId,
                advId = advertisingId,
                token = token,
                timestamp = Util.calculateCurrentTimestamp()
            )
                .getOrElse { error ->
                    val (status, reason) = when (error) {
                        is HttpException ->
                            if (error.code() == 404) DeepLinkStatus.NOT_FOUND to null
                            else DeepLinkStatus.ERROR to DeepLinkError.HTTP_STATUS_CODE

                        is SocketTimeoutException,
                        is TimeoutCancellationException ->
                            DeepLinkStatus.ERROR to DeepLinkError.TIMEOUT

                        is UnknownHostException,
                        is ConnectException,
                        is IOException ->
                            DeepLinkStatus.ERROR to DeepLinkError.NETWORK

                        else ->
                            DeepLinkStatus.ERROR to DeepLinkError.UNEXPECTED
                    }
                    // This emits the error and leaves the coroutine, so the success result below
                    // is never built for a failed call.
                    return@launch emitOnce(
                        DeferredLookup(
                            result = errorResult(status, reason),
                            qualified = qualified,
                            refused = error is HttpException && refusesTheRequest(error.code())
                        )
                    )
                }

            // A blank link is treated as absent rather than parsed into an empty Uri.
            val deeplink = response?.deeplinkValue?.takeUnless { it.isBlank() }?.let { Uri.parse(it) }
            // Status is FOUND when there is a link or any non-blank sub value. For example, a
            // response with only sub2 = "x" gives FOUND with a null uri.
            val result = DeepLinkResult(
                uri = deeplink,
                queryParams = StoredDeepLink.queryParamsOf(deeplink),
                isDeferred = true,
                status = if (deeplink != null
                    || listOf(
                        response?.deeplinkSub1,
                        response?.deeplinkSub2,
                        response?.deeplinkSub3,
                        response?.deeplinkSub4,
                        response?.deeplinkSub5
                    ).any { !it.isNullOrBlank() }
                ) DeepLinkStatus.FOUND else DeepLinkStatus.NOT_FOUND,
                sub1 = response?.deeplinkSub1,
                sub2 = response?.deeplinkSub2,
                sub3 = response?.deeplinkSub3,
                sub4 = response?.deeplinkSub4,
                sub5 = response?.deeplinkSub5
            )
            // Zero or negative expiries become null, so callers only ever see a positive number of
            // seconds.
            val expiresInSec = response?.expiresIn?.takeIf { it > 0 }

            // Once this has emitted, the completion handler below no longer reports anything.
            emitOnce(DeferredLookup(result, qualified, expiresInSec))
        }.invokeOnCompletion {
            // This runs on every completion. It only has an effect if the body was cancelled or
            // threw before emitting.
            emitOnce(DeferredLookup(errorResult(DeepLinkStatus.ERROR, DeepLinkError.UNEXPECTED), qualified))
        }
    }

    /** A 4xx client error other than 408 (request timeout) and 429 (too many requests). */
    private fun refusesTheRequest(code: Int): Boolean = code in 400..499 && code != 408 && code != 429

    private fun errorResult(status: DeepLinkStatus, error: DeepLinkError?) = DeepLinkResult(
        uri = null,
        queryParams = emptyMap(),
        isDeferred = true,
        status = status,
        error = error,
        sub1 = null,
        sub2 = null,
        sub3 = null,
        sub4 = null,
        sub5 = null
    )
}
