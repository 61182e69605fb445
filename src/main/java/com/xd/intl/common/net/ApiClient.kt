/*
 * Builds Retrofit clients for the XD API. One lazily made OkHttp client with 15-second connect and
 * read timeouts is shared, while each create call builds a fresh Retrofit on the host HostManager
 * gives at that moment, with Gson bodies and RxJava 2 results.
 */
package com.xd.intl.common.net

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

/** The Retrofit set-up that the SDK's API clients share, on HostManager's host. */
object ApiClient {
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(HostManager.getReplacedHost(HostManager.API_BASE_URL) + "/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(service)
}
