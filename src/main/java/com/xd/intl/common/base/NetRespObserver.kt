/*
 * RxJava observer that turns network results into listener calls. A Retrofit Response with a
 * non-2xx status, and an HttpException, both have their error body parsed and reported with the
 * HTTP code. Any other IOException reports 1029, any other throwable reports 1028, and every other
 * value goes to onSuccess.
 */
package com.xd.intl.common.base

import com.xd.intl.common.callback.OnNetReqResultListener
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.NetworkUtils
import com.xd.intl.common.utils.TDSLogger

import io.reactivex.observers.DisposableObserver

import java.io.IOException

import retrofit2.HttpException
import retrofit2.Response

class NetRespObserver<T : Any> @JvmOverloads constructor(private val listener: OnNetReqResultListener<T>? = null) :
    DisposableObserver<T>() {
    override fun onNext(t: T) {
        // Only raw Response values are checked here; e.g. Observable<Response<User>> with status
        // 404 yields onFailure(404, parsed error), while Observable<User> can fail only through
        // onError.
        if (t is Response<*>) {
            if (!t.isSuccessful) {
                NetworkUtils.parseResponseErrorBody(t) { error ->
                    listener?.onFailure(t.code(), error)
                }
                return
            }
        }
        listener?.onSuccess(t)
    }

    override fun onError(th: Throwable) {
        if (EnvHelper.isLogDebuggable()) {
            th.printStackTrace()
        }
        TDSLogger.e("onNetResponse error: $th")
        // HttpException is checked first because it is not an IOException; without this branch it
        // would fall through to 1028.
        if (th is HttpException) {
            NetworkUtils.parseResponseErrorBody(th.response()) { error ->
                listener?.onFailure(th.code(), error)
            }
            return
        }
        if (th is IOException) {
            listener?.onFailure(
                1029, XDGError(
                    1029,
                    th.message
                )
            )
            return
        }
        listener?.onFailure(
            1028,
            XDGError(1028, th.message)
        )
    }

    /**
     * Nothing to do here: results are reported only from onNext and onError.
     */
    override fun onComplete() {
    }
}
