/*
 * Retrofit GET to a short-link URL supplied per call through @Url.
 */
package com.valneria.sdk.core.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface ShortLinkApi {
    @GET
    suspend fun resolveShortLink(@Url url: String): Response<ShortLinkResolveResponse>
}
