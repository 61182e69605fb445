package com.xd.intl.payment.callback

import com.xd.intl.payment.wallet.XDGPaymentResult

/**
 * 支付相关结果回调
 */
fun interface XDGPaymentCallback<T> {
    /**
     * @param result 结果，[XDGPaymentResult]
     * @param data 成功时的数据
     */
    fun onPaymentCallback(result: XDGPaymentResult, data: T?)
}
