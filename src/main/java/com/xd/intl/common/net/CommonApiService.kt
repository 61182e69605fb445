package com.xd.intl.common.net

import com.xd.intl.common.bean.XDGRegionInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/** The XD API of the common core. */
interface CommonApiService {
    @GET("api/init/v1/region")
    fun getRegionInfo(@Query("client_id") clientId: String?, @Query("lang") lang: String): Observable<XDGRegionInfo>
}
