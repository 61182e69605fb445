package com.xd.intl.payment.wallet

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.xd.intl.payment.AbsPaymentLib
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import io.reactivex.android.schedulers.AndroidSchedulers

/** Pays through Google Play: opens the store's purchase screen; the purchase arrives as an update. */
internal class GooglePayTask(private val billingPay: GoogleBillingPayImpl) : AbsPayTask() {
    override fun getPayChannelType(): Int = 1

    override fun getPayChannelName(): String = "google"

    /** Answers only when the screen could not open; the store's answer goes to the lib's listener. */
    override fun goRealPay(activity: Activity, orderInfoStr: String, paymentCallback: XDGPaymentCallback<Any>) {
        billingPay.startPayWithProduct(activity, orderInfoStr, purchaseEventParametersBean?.roleId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ payResult ->
                val result = payResult.billingResult
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    paymentCallback.onPaymentCallback(XDGPaymentResult(result.responseCode, result.debugMessage), null)
                }
            }, { paymentCallback.onPaymentCallback(AbsPaymentLib.resultOf(it), null) })
    }
}
