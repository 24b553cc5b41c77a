package com.valneria.sdk.core.network

import com.valneria.sdk.utils.ASLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Defaults pull the shared clients from ValneriaNetworkClient, and callers can pass their own
 * implementations instead.
 */
class ValneRiaApiService(
    private val api: ValneRiaApi = ValneriaNetworkClient.api,
    private val dlApi: DlValneRiaApi = ValneriaNetworkClient.dlApi,
    private val shortLinkApi: ShortLinkApi = ValneriaNetworkClient.shortLinkApi
) : ApiService {

    /**
     * Classifies a send from the HTTP status and the parsed response envelope.
     * HTTP 5xx / 429 / IOException => transient (retry); other 4xx => permanent (drop).
     */
    private suspend fun classify(call: suspend () -> Response<ResponseBody>): SendOutcome {
        val response = try {
            call()
        } catch (e: CancellationException) {
            throw e // ВАЖНО: Позволяет безопасно отменять запросы
        } catch (e: IOException) {
            // Network failures with no HTTP response are retried, so code is null.
            return SendOutcome.TransientFailure(code = null, envelope = null, error = e)
        } catch (e: Exception) {
            ASLogger.error("Unexpected send failure — classified permanent: $e")
            // Any other exception from the call is not retried, and 0 marks that there is no
            // status.
            return SendOutcome.PermanentFailure(code = 0, envelope = null)
        }

        // A failed body read yields null, which is still passed to the envelope parser.
        val body = runCatching {
            // A body can be read only once, and non-2xx responses parse the error body, so
            // failures also carry an envelope.
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        }.getOrNull()
        val envelope = EventResponseEnvelope.parse(body)

        return when {
            response.isSuccessful -> SendOutcome.Success(envelope)
            // Only 429 and 5xx are retried. Any other non-2xx, including 3xx, is dropped as
            // permanent.
            response.code() == 429 || response.code() >= 500 ->
                SendOutcome.TransientFailure(code = response.code(), envelope = envelope, error = HttpException(response))
            else -> SendOutcome.PermanentFailure(code = response.code(), envelope = envelope)
        }
    }

    override suspend fun validateDevKey(appId: String, devKey: String): ApiKeyVerdict = try {
        val response = dlApi.validateApiKey(ValidateApiKeyDto(apiKey = devKey, appId = appId))
        val verdict = ApiKeyVerdict.fromHttp(response.code(), response.body()?.isValid)
        // Diagnostic log, skipped when the verdict is VALID.
        if (verdict != ApiKeyVerdict.VALID) {
            // errorBody is null on 2xx, so a non-VALID verdict from a 2xx response logs without a
            // body.
            val body = runCatching { response.errorBody()?.string() }.getOrNull()
            ASLogger.debug("validate-api-key → HTTP ${response.code()}, verdict=$verdict${body?.let { ", body=$it" } ?: ""}")
        }
        verdict
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The key can't be validated, so the verdict is UNKNOWN.
        ASLogger.debug("validate-api-key transport failure: ${e.message}")
        ApiKeyVerdict.UNKNOWN
    }

    override suspend fun sendEvent(request: ValneriaInAppEventRequest): SendOutcome =
        classify { api.sendEvent(request) }

    override suspend fun getDeferredDeepLink(
        appId: String,
        advId: String?,
        token: String?,
        timestamp: Long
    ): Result<DeepLinkResponse?> = try {
        val response = dlApi.getDeferredDeepLink(
            appId = appId,
            advertisingId = advId,
            token = token,
            timestamp = timestamp
        )

        if (response.isSuccessful) {
            // A 2xx with no body succeeds with null, unlike resolveShortLink, which fails on an
            // empty body.
            Result.success(response.body())
        } else {
            Result.failure(HttpException(response))
        }
    } catch (e: CancellationException) {
        throw e // ВАЖНО: Позволяет безопасно отменять корутины
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun sendClick(appId: String, clickData: Map<String, Any?>): SendOutcome =
        classify { api.sendClick(appId, clickData) }

    override suspend fun resolveShortLink(fullUrl: String): Result<ShortLinkResolveResponse> = try {
        val response = shortLinkApi.resolveShortLink(fullUrl)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) Result.success(body) else Result.failure(Exception("Empty short link resolve body"))
        } else {
            Result.failure(HttpException(response))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
