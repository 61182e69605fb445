package com.xd.intl.payment.api

import android.app.Activity
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean

/**
 * 支付方式接口
 */
internal abstract class AbsPayTask {

    /**
     * get payment channel type,google、aliPay、wxPay ……
     */
    abstract fun getPayChannelType(): Int

    /**
     * get payment channel name,google、aliPay、wxPay ……
     */
    abstract fun getPayChannelName(): String

    /**
     * real pay
     *
     * @param orderInfoStr productId
     */
    abstract fun goRealPay(activity: Activity, orderInfoStr: String, paymentCallback: XDGPaymentCallback<Any>)

    /**
     * This stays null until something assigns it, so readers must handle null.
     */
    var purchaseEventParametersBean: XDGPurchaseEventParametersBean? = null
}
