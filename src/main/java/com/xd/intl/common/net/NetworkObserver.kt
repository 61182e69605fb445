package com.xd.intl.common.net

import com.xd.intl.common.utils.TDSLogger

import io.reactivex.observers.DisposableObserver

import retrofit2.HttpException

/**
 * Hands a request's data to onRequestSuccess, or its failure to onRequestFailure. A failure
 * without an HTTP answer has no message, so callers show their own.
 */
abstract class NetworkObserver<T : Any> : DisposableObserver<T>() {
    abstract fun onRequestSuccess(data: T)

    abstract fun onRequestFailure(networkError: NetworkError)

    override fun onNext(t: T) {
        onRequestSuccess(t)
    }

    override fun onError(e: Throwable) {
        TDSLogger.e("request error: $e")
        onRequestFailure(
            if (e is HttpException) NetworkError.from(e.response()) else NetworkError(-1, -1, null, null)
        )
    }

    override fun onComplete() {
    }
}
