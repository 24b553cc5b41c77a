/*
 * Declares the Retrofit endpoints for deferred deep link lookup and dev-key validation.
 */
package com.valneria.sdk.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DlValneRiaApi {
    /**
     * Retrofit leaves null advertising_id or token values out of the query string.
     */
    @GET("deferred-deeplink")
    suspend fun getDeferredDeepLink(
        @Query("app_id") appId: String,
        @Query("advertising_id") advertisingId: String? = null,
        @Query("token") token: String? = null,
        @Query("timestamp") timestamp: Long
    ): Response<DeepLinkResponse>
    
    /**
     * Wrapping the body in Response keeps non-2xx status codes readable for the verdict mapping.
     */
    @POST("validate-api-key")
    suspend fun validateApiKey(
        @Body body: ValidateApiKeyDto
    ): Response<ApiKeyValidationResponse>
}
