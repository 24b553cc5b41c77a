/*
 * Declares two Retrofit POST endpoints, for in-app events and per-app click data, each returning
 * the raw response so callers read status and body.
 */
package com.valneria.sdk.core.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ValneRiaApi {

    @POST("event")
    suspend fun sendEvent(@Body event: ValneriaInAppEventRequest): Response<ResponseBody>
    /**
     * The app id fills the URL path segment.
     */
    @POST("click/{app_id}")
    suspend fun sendClick(
        @Path("app_id") appId: String,
        @Body clickData: Map<String, @JvmSuppressWildcards Any?>
    ): Response<ResponseBody>
}
