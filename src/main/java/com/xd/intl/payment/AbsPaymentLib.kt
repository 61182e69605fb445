/*
 * One process-wide instance, created on first use, runs every purchase. It creates an XD order on
 * the server, then hands the store step to a pay task whose callback, or the subclass's store
 * updates through pending, answers a PendingPurchase once. Web pay and refund queries use the
 * stored activity and the XD API without a pending purchase. init must run before the pay methods:
 * it stores the activity and lets the subclass fill payTasks, and without it they answer
 * PARAM_ERROR with NO_CHANNEL.
 */
package com.xd.intl.payment

import android.app.Activity
import android.net.Uri
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.net.ApiClient
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean
import com.xd.intl.payment.entities.XDGTransactionInfo
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.net.PaymentApi
import com.xd.intl.payment.ui.PayWebViewActivity
import com.xd.intl.payment.ui.RefundDialogFragment
import com.xd.intl.payment.wallet.PurchaseResultSubscriber
import com.xd.intl.payment.wallet.XDGPaymentResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 内购实现：what every pay channel shares (XD orders, web pay, refunds); the store's part is in the
 * implementation.
 */
internal abstract class AbsPaymentLib {
    /**
     * Held weakly so the library does not keep a finished activity alive. Once it has been
     * collected, the methods that use it answer PARAM_ERROR.
     */
    private var activityRef: WeakReference<Activity>? = null

    /** The pay channels, known once init has run; the first is the default. */
    protected var payTasks: List<AbsPayTask> = emptyList()

    /** The purchase awaiting the store's answer: the store runs one purchase screen at a time. */
    protected var pending: PendingPurchase? = null

    /**
     * A getter, so ApiClient.create runs again on each access.
     */
    protected val paymentApi: PaymentApi
        get() = ApiClient.create(PaymentApi::class.java)

    /**
     * Subclasses that override this call super, so each call replaces the stored activity.
     */
    open fun init(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    abstract fun queryProductList(productIds: List<String>, paymentCallback: XDGPaymentCallback<List<ProductSkuInfo>>)

    abstract fun queryWithProductIds(
        productIds: List<String>,
        paymentCallback: XDGPaymentCallback<List<GoogleProductDetails>>
    )

    /**
     * The only entry point that uses the caller's activity; it always takes the first channel.
     */
    fun initiatePayment(activity: Activity, params: PaymentParams, paymentCallback: XDGPaymentCallback<Any>) {
        val bean = XDGPurchaseEventParametersBean(
            params.gameOrderId, params.productId, params.roleId, params.serverId, params.ext
        )
        startPay(activity, payTasks.firstOrNull(), bean, paymentCallback)
    }

    fun payWithProduct(
        orderId: String, productId: String, roleId: String, serverId: String, extra: String,
        paymentCallback: XDGPaymentCallback<Any>
    ) {
        val bean = XDGPurchaseEventParametersBean(orderId, productId, roleId, serverId, extra)
        startPay(activityRef?.get(), payTasks.firstOrNull(), bean, paymentCallback)
    }

    fun pay(params: PayDetailsParams, paymentCallback: XDGPaymentCallback<Any>) {
        // With no channels, "" is passed and matches no channel, unless a channel has an empty
        // name.
        pay(payTasks.firstOrNull()?.getPayChannelName() ?: "", params, paymentCallback)
    }

    fun pay(payType: String, params: PayDetailsParams, paymentCallback: XDGPaymentCallback<Any>) {
        val bean = XDGPurchaseEventParametersBean(
            params.gameOrderId, params.productId, params.roleId, params.serverId, params.ext
        )
        // A name that matches no channel gives a null task, which startPay answers with
        // NO_CHANNEL.
        startPay(activityRef?.get(), payTasks.firstOrNull { it.getPayChannelName() == payType }, bean, paymentCallback)
    }

    /** Creates the XD order, then runs the channel's pay screen; the answer comes from the store. */
    private fun startPay(
        activity: Activity?, task: AbsPayTask?, bean: XDGPurchaseEventParametersBean,
        paymentCallback: XDGPaymentCallback<Any>
    ) {
        // These early answers skip PendingPurchase, so nothing is logged as started or finished.
        if (activity == null || task == null) {
            paymentCallback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.PARAM_ERROR, NO_CHANNEL), null)
            return
        }
        PaymentLogger.getInstance().startPay(bean.productId, task.getPayChannelName(), bean.gameOrderId)
        // Built before the order request, so an order failure is also answered once and logged as
        // finished.
        val purchase = PendingPurchase(bean, paymentCallback)
        val order = mapOf(
            "gameOrderId" to bean.gameOrderId, "productId" to bean.productId, "roleId" to bean.roleId,
            "serverId" to bean.serverId, "ext" to bean.ext, "payType" to task.getPayChannelName()
        )
        // The order request's failure answers the purchase with the server's code and message, or
        // with "create order failed".
        paymentApi.createOrder(order).request("create order failed", { purchase.answer(it, null) }) {
            bean.xdOrderId = it.xdOrderId
            // Set only after the order exists, and it replaces any earlier purchase. An older
            // purchase that has not been answered can then be answered only through its own task
            // callback.
            pending = purchase
            task.purchaseEventParametersBean = bean
            // The task's callback and a store update may both answer; the first one wins.
            task.goRealPay(activity, bean.productId ?: "") { result, data -> purchase.answer(result, data) }
        }
    }

    fun payWithWeb(
        orderId: String, productId: String, productName: String, payAmount: Double, roleId: String,
        serverId: String, extras: String, paymentCallback: XDGPaymentCallback<Any>
    ) {
        val activity = activityRef?.get()
            ?: return paymentCallback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.PARAM_ERROR, NO_CHANNEL), null)
        // The builder percent-encodes each value. payAmount goes through Double.toString, so 5.0
        // is sent as "5.0", not "5".
        val url = Uri.parse(HostManager.getReplacedHost(WEB_PAY_URL)).buildUpon()
            .appendQueryParameter("orderId", orderId)
            .appendQueryParameter("productId", productId)
            .appendQueryParameter("productName", productName)
            .appendQueryParameter("payAmount", payAmount.toString())
            .appendQueryParameter("roleId", roleId)
            .appendQueryParameter("serverId", serverId)
            .appendQueryParameter("extras", extras)
            .build().toString()
        // The result comes back from PayWebViewActivity, not through PendingPurchase, so
        // payFinished is not logged here.
        PayWebViewActivity.start(activity, url, productName, paymentCallback)
    }

    /** Answers the player's refunded orders. */
    fun checkRefundStatus(callback: XDGPaymentCallback<Any>) {
        // Success always carries the list, which may be empty. A failed request answers with the
        // server's result and null data.
        queryRefunds(callback) { callback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.SUCCESS, "success"), it) }
    }

    /** Shows the player's refunded orders in a dialog and answers when it closes; none: answers at once. */
    fun checkRefundStatusWithUI(callback: XDGPaymentCallback<Any>) {
        val activity = activityRef?.get()
            ?: return callback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.PARAM_ERROR, NO_CHANNEL), null)
        // On failure, queryRefunds answers the callback itself, and no dialog is shown.
        queryRefunds(callback) { orders ->
            val answer = { callback.onPaymentCallback(XDGPaymentResult(XDGPaymentResult.SUCCESS, "success"), orders) }
            if (orders.isEmpty()) {
                answer()
            } else {
                val dialog = RefundDialogFragment()
                dialog.orders = orders
                // The success answer waits until the player closes the dialog.
                dialog.onClosed = answer
                // Uses the platform fragmentManager, not a support-library one.
                dialog.show(activity.fragmentManager, "xd_refund_orders")
            }
        }
    }

    private fun queryRefunds(callback: XDGPaymentCallback<Any>, onOrders: (List<XDGTransactionInfo>) -> Unit) {
        // The failure result is handed over as it is, with null data.
        paymentApi.refundedOrders().request("check refund status failed", { callback.onPaymentCallback(it, null) }, onOrders)
    }

    /** Runs an XD API request and hands its data, or its failure as a result, to the main thread. */
    protected fun <T : Any> Observable<T>.request(
        failedMsg: String, onFailure: (XDGPaymentResult) -> Unit, onSuccess: (T) -> Unit
    ) {
        // The request runs on the io scheduler, and both outcomes are delivered on the main
        // thread, so callers may touch views.
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<T>() {
                override fun onRequestSuccess(data: T) = onSuccess(data)

                // The server's message takes precedence; failedMsg fills in only when it is null.
                override fun onRequestFailure(networkError: NetworkError) =
                    onFailure(XDGPaymentResult(networkError.bizCode, networkError.errorMsg ?: failedMsg))
            })
    }

    /** One purchase and its callback, answered once. */
    protected inner class PendingPurchase(
        val bean: XDGPurchaseEventParametersBean,
        private val callback: XDGPaymentCallback<Any>
    ) {
        /**
         * Guards against two answers, because order, task and store callbacks can race.
         */
        private val answered = AtomicBoolean(false)

        fun answer(result: XDGPaymentResult, data: Any?) {
            // Only the first call passes compareAndSet; any later call returns silently, so the
            // callback fires at most once.
            if (!answered.compareAndSet(false, true)) return
            // Cleared only if this is still the current purchase, so a late answer to an old
            // purchase cannot clear a newer one.
            if (pending === this) pending = null
            PaymentLogger.getInstance().payFinished(bean.productId, bean.xdOrderId, result.code, result.message)
            callback.onPaymentCallback(result, data)
        }
    }

    companion object {
        const val NO_CHANNEL = "no such pay type, or XDGPayment.init(activity) has not run"
        /**
         * Concatenated at compile time. HostManager.getReplacedHost rewrites the host when the URL
         * is built.
         */
        private const val WEB_PAY_URL = HostManager.API_BASE_URL + "/payment/v1/web-pay"
        /**
         * Lazy, so GooglePaymentLib is created on the first getInstance call.
         */
        private val INSTANCE: AbsPaymentLib by lazy { GooglePaymentLib() }

        @JvmStatic
        fun getInstance(): AbsPaymentLib = INSTANCE

        /** A failed store or SDK step as a result: its code (the store's, or the SDK's) and message. */
        fun resultOf(error: Throwable) = XDGPaymentResult(
            when (error) {
                is XDGError -> error.code
                is PayFlowException -> error.resultCode
                else -> PurchaseResultSubscriber.COMMON_ERROR
            }, error.message
        )
    }
}
