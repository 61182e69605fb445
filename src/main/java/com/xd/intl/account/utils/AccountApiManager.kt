/*
 * Declares the account API's Retrofit endpoints and exposes them through a singleton of static
 * calls that return RxJava Observables. Each call builds a new AccountApi through ApiClient and
 * passes its body as given or as a Gson tree. Subscribing, threading and error handling are left
 * to the caller.
 */
package com.xd.intl.account.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.v2.bean.WebSessionCode
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.net.ApiClient

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The paths are relative, so they resolve against the base URL of the Retrofit instance that
 * ApiClient creates.
 */
internal interface AccountApi {
    @GET("api/account/v1/session/code")
    fun applyCode(@Query("scope") scope: String): Observable<WebSessionCode>

    @POST("api/account/v1/otp/send")
    fun sendVerificationCode(@Body param: OtpReqParam, @HeaderMap headers: Map<String, String>): Observable<CodeSendResult>

    @POST("api/account/v1/otp/send/unbind")
    fun sendVerificationCode4Unbind(@Body param: OtpReqParam, @HeaderMap headers: Map<String, String>): Observable<CodeSendResult>

    @POST("api/login/v1/union")
    fun unionLogin(@Body token: JsonElement): Observable<XDAccessToken>

    @POST("api/account/v1/bind")
    fun unionBind(@Body token: JsonElement): Observable<BindStatusBean>

    @POST("api/account/v1/unbind")
    fun unbind(@Body unbindTypeBean: UnbindTypeBean): Observable<BindStatusBean>
}

/**
 * The account API client. A failed request reaches NetworkObserver as a NetworkError with the
 * server's business code and data.
 */
object AccountApiManager {
    /**
     * A single Gson turns each UnionToken into the JSON tree that sign-in and bind send.
     */
    private val gson = Gson()

    // Made for each request, so it follows HostManager's current host.
    private val api: AccountApi
        get() = ApiClient.create(AccountApi::class.java)

    @JvmStatic
    fun applyCode(scope: String): Observable<WebSessionCode> = api.applyCode(scope)

    @JvmStatic
    @JvmOverloads
    fun sendVerificationCode(param: OtpReqParam, headers: Map<String, String>? = null): Observable<CodeSendResult> =
        api.sendVerificationCode(param, headers ?: emptyMap())

    /**
     * Codes for unbinding take the same null-header handling, on their own endpoint.
     */
    @JvmStatic
    @JvmOverloads
    fun sendVerificationCode4Unbind(param: OtpReqParam, headers: Map<String, String>? = null): Observable<CodeSendResult> =
        api.sendVerificationCode4Unbind(param, headers ?: emptyMap())

    // The token goes out with the fields of its own kind (a TapUnionToken's scopes too).
    @JvmStatic
    fun unionLogin(unionToken: UnionToken): Observable<XDAccessToken> = api.unionLogin(gson.toJsonTree(unionToken))

    /**
     * Binding sends the same token tree as sign-in but answers with the bind status instead of an
     * access token.
     */
    @JvmStatic
    fun unionBind(unionToken: UnionToken): Observable<BindStatusBean> = api.unionBind(gson.toJsonTree(unionToken))

    /**
     * The unbind bean goes out as the body without being turned into a tree first.
     */
    @JvmStatic
    fun unbind(unbindTypeBean: UnbindTypeBean): Observable<BindStatusBean> = api.unbind(unbindTypeBean)
}
