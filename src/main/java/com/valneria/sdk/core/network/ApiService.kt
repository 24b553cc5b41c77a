/*
 * Declares the suspending network calls the SDK makes, each returning an outcome, Result or
 * verdict rather than a raw response.
 */
package com.valneria.sdk.core.network

interface ApiService {
    suspend fun sendEvent(request: ValneriaInAppEventRequest): SendOutcome
    suspend fun getDeferredDeepLink(appId: String, advId: String?, token: String?, timestamp: Long): Result<DeepLinkResponse?>
    suspend fun resolveShortLink(fullUrl: String): Result<ShortLinkResolveResponse>
    suspend fun sendClick(appId: String, clickData: Map<String, Any?>): SendOutcome
    /**
     * Returns a tri-state verdict, not a Boolean.
     */
    suspend fun validateDevKey(appId: String, devKey: String): ApiKeyVerdict
}
