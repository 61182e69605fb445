/*
 * Declares what the SDK needs from a store's billing, as Rx streams. connect yields the client,
 * acknowledgeOrConsumePurchase returns nothing, and every other call returns a Single with the
 * store's answer.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.GoogleProductWrapper
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchasesResultWrapper
import com.xd.intl.payment.models.ConsumePurchaseParams
import io.reactivex.Flowable
import io.reactivex.Single

/** What a store's billing does for the SDK. */
interface IBillingPay {
    fun connect(): Flowable<BillingClient>

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<PayResult>

    fun acknowledgeOrConsumePurchase(consumePurchaseParams: ConsumePurchaseParams)

    fun acknowledgePurchase(xdOrderId: String?, purchaseToken: String?): Single<String>

    fun consumePurchase(xdOrderId: String?, purchaseToken: String?): Single<String>

    fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper>

    /**
     * Gives PurchaseDetails, while queryPurchases gives the raw purchases together with their
     * BillingResult.
     */
    fun queryRestoredPurchases(): Single<List<PurchaseDetails>>

    fun queryWithProduct(skuId: String?): Single<GoogleProductDetails>

    /**
     * The answer is a GoogleProductWrapper, so the list it holds may come from either product API.
     */
    fun queryWithProducts(skuIds: List<String>?): Single<GoogleProductWrapper>
}
