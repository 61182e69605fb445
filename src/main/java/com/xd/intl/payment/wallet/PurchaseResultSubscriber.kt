/*
 * Bridges an RxJava stream of purchase updates to a Callback: each emitted result is passed on
 * with a null error, and a stream error becomes a null result plus an XDGError built from
 * COMMON_ERROR and the throwable's message.
 */
package com.xd.intl.payment.wallet

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.payment.entities.PurchaseUpdateResult
import io.reactivex.observers.DisposableObserver

/**
 * 购买结果监听
 */
class PurchaseResultSubscriber(private val mCallback: Callback<PurchaseUpdateResult?>) :
    DisposableObserver<PurchaseUpdateResult?>() {
    override fun onNext(result: PurchaseUpdateResult) {
        mCallback.onCallback(result, null)
    }

    override fun onError(th: Throwable) {
        if (EnvHelper.isLogDebuggable()) {
            // The stack trace is printed only in debuggable log mode; the error is logged and
            // reported either way.
            th.printStackTrace()
        }
        TDSLogger.e("onPurchaseResult error: " + th.message)
        mCallback.onCallback(null, XDGError(COMMON_ERROR, th.message))
    }

    override fun onComplete() {
    }

    companion object {
        //定义一个普通错误
        const val COMMON_ERROR = 1028
    }
}
