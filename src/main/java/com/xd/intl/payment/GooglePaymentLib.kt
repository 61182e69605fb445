/*
 * Adds Play Billing to AbsPaymentLib. init wires a billing client whose purchase updates flow
 * through a PublishSubject and PurchaseResultSubscriber into onPurchaseUpdate. A successful
 * purchase is verified with the XD server, recorded as incomplete, acknowledged or consumed, and
 * then answers the pending purchase if it matches. The recorded transactions are retried on the
 * next init, and the product queries map either billing form into GoogleProductDetails.
 */
package com.xd.intl.payment

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.Callback
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.GoogleProductWrapper
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.models.ConsumePurchaseParams
import com.xd.intl.payment.utils.IncompleteTransactionManager
import com.xd.intl.payment.wallet.GoogleBillingPayImpl
import com.xd.intl.payment.wallet.GooglePayTask
import com.xd.intl.payment.wallet.PurchaseResultSubscriber
import com.xd.intl.payment.wallet.XDGPaymentResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/** The Google Play path: products, purchases and their verification through Play Billing. */
internal class GooglePaymentLib : AbsPaymentLib() {
    /**
     * Null until init has run; queryProducts answers NO_CHANNEL while it is null.
     */
    private var billingPay: GoogleBillingPayImpl? = null

    /** Connects Play Billing once, and finishes the purchases that were verified but not consumed. */
    override fun init(activity: Activity) {
        // Runs before the guard, so a repeated init still updates the activity.
        super.init(activity)
        if (billingPay != null) return
        val updates = PublishSubject.create<PurchaseUpdateResult>()
        // onPurchaseUpdate runs for each callback the subscriber makes: a result, or null with an
        // error.
        updates.subscribe(PurchaseResultSubscriber(object : Callback<PurchaseUpdateResult?> {
            override fun onCallback(data: PurchaseUpdateResult?, error: XDGError?) = onPurchaseUpdate(data, error)
        }))
        val pay = GoogleBillingPayImpl()
        pay.init(updates)
        billingPay = pay
        // A single channel, so it is the default for every pay method.
        payTasks = listOf(GooglePayTask(pay))
        // Transactions recorded in verify but not yet finished are finished again here. If the
        // process dies after verifying, the purchase is completed at the next init.
        IncompleteTransactionManager.getInstance().getTransactions().forEach { pay.acknowledgeOrConsumePurchase(it) }
    }

    private fun onPurchaseUpdate(result: PurchaseUpdateResult?, error: XDGError?) {
        // pending is read once, so every branch answers the same purchase even if pending changes.
        val current = pending
        when (result) {
            is PurchaseUpdateResult.Success ->
                verify(result.purchase, current?.takeIf { it.bean.productId in result.purchase.products })
            is PurchaseUpdateResult.Canceled -> current?.answer(XDGPaymentResult(result.code, "user canceled"), null)
            is PurchaseUpdateResult.Failed -> current?.answer(XDGPaymentResult(result.code, result.message), null)
            // With no result, the error's code is used, or COMMON_ERROR when that is also missing.
            null -> current?.answer(
                XDGPaymentResult(error?.code ?: PurchaseResultSubscriber.COMMON_ERROR, error?.message), null
            )
        }
    }

    /** Has the XD server credit the purchase, then acknowledges or consumes it in the background. */
    private fun verify(purchase: Purchase, owner: PendingPurchase?) {
        // Only the first product id is sent. For example, a purchase of ["gems_100"] sends
        // "gems_100".
        val productId = purchase.products.firstOrNull()
        // When no purchase owns it, xdOrderId, roleId and serverId are sent as null, and the
        // server receives only the store's data.
        val body = mapOf(
            "xdOrderId" to owner?.bean?.xdOrderId, "productId" to productId, "purchaseToken" to purchase.purchaseToken,
            "billingOrderId" to purchase.orderId, "roleId" to owner?.bean?.roleId, "serverId" to owner?.bean?.serverId
        )
        // A failed verification answers the owner but does not record the transaction; the
        // purchase stays unacknowledged in the store.
        paymentApi.verifyPurchase(body).request("verify purchase failed", { owner?.answer(it, null) }) { transaction ->
            val params = ConsumePurchaseParams(
                productId, purchase.purchaseToken, purchase.purchaseState, purchase.isAcknowledged,
                transaction.xdOrderId, purchase.orderId
            )
            // Recorded before acknowledging, so the work survives a crash and init can replay it.
            IncompleteTransactionManager.getInstance().addTransaction(params)
            billingPay?.acknowledgeOrConsumePurchase(params)
            // The success answer goes out at once; it does not wait for acknowledge or consume to
            // finish.
            owner?.answer(XDGPaymentResult(XDGPaymentResult.SUCCESS, "success"), transaction)
        }
    }

    /**
     * Keeps only the id, title, description and formatted price.
     */
    override fun queryProductList(productIds: List<String>, paymentCallback: XDGPaymentCallback<List<ProductSkuInfo>>) {
        queryProducts(productIds, paymentCallback) { ProductSkuInfo(it.productId, it.title, it.description, it.price) }
    }

    override fun queryWithProductIds(
        productIds: List<String>,
        paymentCallback: XDGPaymentCallback<List<GoogleProductDetails>>
    ) {
        // Passes each product through unchanged.
        queryProducts(productIds, paymentCallback) { it }
    }

    private fun <T> queryProducts(
        productIds: List<String>, paymentCallback: XDGPaymentCallback<List<T>>, convert: (GoogleProductDetails) -> T
    ) {
        // Answers with an empty list, not null, before init.
        val pay = billingPay ?: return paymentCallback.onPaymentCallback(
            XDGPaymentResult(XDGPaymentResult.PARAM_ERROR, NO_CHANNEL), emptyList()
        )
        // The query may return either ProductDetails or SkuDetails, and both become
        // GoogleProductDetails before convert runs. Any error is turned by resultOf into a result
        // with an empty list, on the main thread.
        pay.queryWithProducts(productIds)
            .map { wrapper ->
                when (wrapper) {
                    is GoogleProductWrapper.ProductDetailsWrapper -> wrapper.list.map { GoogleProductDetails.newBuilder(it) }
                    is GoogleProductWrapper.SkuDetailsWrapper -> wrapper.list.map { GoogleProductDetails.newBuilder(it) }
                }.map { convert(it.build()) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ paymentCallback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.SUCCESS, "success"), it) },
                { paymentCallback.onPaymentCallback(resultOf(it), emptyList()) })
    }
}
