package com.valneria.sdk.core.network

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitFactory {
    /**
     * @param gson Optional Gson for the converter; the default Gson is used when null.
     * @param callTimeoutMs When set, caps the total time of each call.
     */
    fun create(baseUrl: String, gson: Gson? = null, callTimeoutMs: Long? = null): Retrofit {
        val httpClientBuilder = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply {
                // At NONE the interceptor logs nothing. The redactions only apply if the level is
                // raised.
                level = HttpLoggingInterceptor.Level.NONE
                // Harden debug logging: redact auth headers if logging is ever enabled.
                redactHeader("Authorization")
                redactHeader("Api-Key")
            })
        // With null, OkHttp keeps its default of no overall call timeout. Connect, read and write
        // timeouts still apply.
        if (callTimeoutMs != null) {
            httpClientBuilder.callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
        }
        val okHttpClient = httpClientBuilder.build()

        val converterFactory = if (gson != null) {
            GsonConverterFactory.create(gson)
        } else {
            GsonConverterFactory.create()
        }

        // Retrofit rejects a baseUrl whose path does not end in "/", so callers must include the
        // trailing slash.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(converterFactory)
            .build()
    }
}
