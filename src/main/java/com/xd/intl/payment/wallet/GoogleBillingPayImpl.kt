/*
 * Wraps the Play Billing client behind Rx types. Every billing call goes through connect(), which
 * returns the one connection flowable built in the constructor; the call takes its first
 * BillingClient and turns one async billing callback into a Single. Purchase outcomes arrive in
 * onPurchasesUpdated and are forwarded to the subject passed to init(). Purchases waiting to be
 * finished are queued as ConsumePurchaseAction values, and a single listener started by init()
 * acknowledges and consumes them on one background thread, retrying most failures after 5 seconds.
 * Product lookup picks the legacy SKU query or the product details query from a feature check.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.xd.intl.common.base.AbstractSubscriber
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.GoogleProductWrapper
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.entities.PurchasesResultWrapper
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.models.ConsumePurchaseAction
import com.xd.intl.payment.models.ConsumePurchaseParams
import com.xd.intl.payment.utils.IncompleteTransactionManager
import com.xd.intl.payment.wallet.flow.BillingClientFactory
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Call init() before use. Until then purchase updates are dropped because updateSubject is null.
 * Queued consume actions are also lost, because a PublishSubject does not replay to late
 * subscribers.
 */
class GoogleBillingPayImpl : IBillingPay, PurchasesUpdatedListener {
    /**
     * Set only by init(). onPurchasesUpdated uses it through a safe call, so every purchase event
     * before init() is silently discarded.
     */
    private var updateSubject: PublishSubject<PurchaseUpdateResult>? = null
    /**
     * Queue of purchases to acknowledge and/or consume. It is fed by acknowledgeOrConsumePurchase
     * with a 0 second delay, and by the failure handler with 5 seconds for retries.
     */
    val acknowledgeAndConsumeSubject: PublishSubject<ConsumePurchaseAction> by lazy {
        PublishSubject.create()
    }
    /**
     * Backed by one dedicated thread. Queued actions and their success or failure handling all run
     * one at a time on that thread, never on the main thread.
     */
    private val singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    /**
     * Built once and shared by connect(). Every billing operation in this class starts from it and
     * takes only its first emitted client.
     */
    private val connectionFlowable: Flowable<BillingClient>
    /**
     * Holds the most recent acknowledge/consume chain, so a billing service disconnect can dispose
     * it.
     */
    private var acknowledgeOrConsumeDisposable: Disposable? = null

    init {
        // Completing on the main thread before andThen means the factory's flowable is subscribed
        // from the main thread. This class passes itself as the PurchasesUpdatedListener, which
        // routes purchase results into onPurchasesUpdated.
        connectionFlowable = Completable.complete()
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(
                BillingClientFactory(LifeUtil.getApp().applicationContext)
                    .createBillingFlowable(this, object : IBillingServiceConnectionStateListener {
                        override fun onBillingSetupFinished() {
                        }

                        // Stops the in-flight acknowledge/consume chain when the service drops.
                        // Only the chain stored in acknowledgeOrConsumeDisposable is disposed, and
                        // no retry is queued for it.
                        override fun onBillingServiceDisconnected() {
                            acknowledgeOrConsumeDisposable?.dispose()
                        }
                    })
            )
    }

    /**
     * Keeps the numeric response code in the error. The retry rule in
     * listen2AcknowledgeAndConsumePurchase reads resultCode to decide whether to try again.
     */
    fun BillingResult.exceptionFromResult(): PayFlowException {
        return PayFlowException(responseCode, debugMessage)
    }

    /**
     * Only the OK response code counts as success. Every other code, including ITEM_ALREADY_OWNED,
     * is turned into an error by the callers.
     */
    val BillingResult.isSuccessResult: Boolean
        get() = this.responseCode == BillingClient.BillingResponseCode.OK

    /**
     * Subscribes the single consumer of acknowledgeAndConsumeSubject. init() calls it, and each
     * call adds one more subscriber.
     */
    private fun listen2AcknowledgeAndConsumePurchase() {
        acknowledgeAndConsumeSubject
            .observeOn(singleThreadScheduler)
            .subscribe(AbstractSubscriber { action, t ->

                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.i("----ack & consume finished---- thread_id:${Thread.currentThread().id}")
                }
                // A null action or null params skips all billing work and reports a failure with
                // empty identifiers, using t's message when there is one.
                if (action?.params != null) {
                    val xdOrderId: String? = action.params.xdOrderId
                    val delay: Int = action.delay
                    // An already acknowledged purchase is only consumed. Otherwise it is
                    // acknowledged first, and consume runs only after the acknowledge Single
                    // succeeds, so a failed acknowledge never reaches consume.
                    val finalConsumedOrAcknowledgedSingle: Single<String> =
                        if (action.params.isAcknowledged) {
                            consumePurchase(xdOrderId, action.params.purchaseToken)
                        } else {
                            acknowledgePurchase(
                                xdOrderId,
                                action.params.purchaseToken
                            ).flatMap {
                                consumePurchase(xdOrderId, action.params.purchaseToken)
                            }
                        }
                    // delaySubscription postpones the billing calls themselves. For a retry action
                    // with delay 5, acknowledge or consume starts 5 seconds after the action is
                    // taken off the queue.
                    acknowledgeOrConsumeDisposable = finalConsumedOrAcknowledgedSingle
                        .delaySubscription(delay.toLong(), TimeUnit.SECONDS)
                        .observeOn(singleThreadScheduler)
                        .subscribe({
                            // The product is removed from the incomplete transaction record only
                            // after the full chain succeeds, so any failure leaves it recorded.
                            IncompleteTransactionManager.getInstance()
                                .removeTransaction(action.params.productId)
                            if (EnvHelper.isLogDebuggable()) {
                                TDSLogger.i("----ack & consume success---- thread_id:${Thread.currentThread().id}")
                                TDSLogger.i("is main thread:${Thread.currentThread() === Looper.getMainLooper().thread}")
                            }
                            PaymentLogger.getInstance()
                                .consumePurchaseSuccess(
                                    action.params.productId, xdOrderId,
                                    action.params.billingOrderId
                                )
                        }, { throwable ->
                            TDSLogger.e("----ack & consume fail---- : ${throwable.message}")
                            // Only billing errors carrying a response code can be retried. A
                            // parameter error such as an empty token arrives as XDGError, is only
                            // logged, and is not queued again.
                            if (throwable is PayFlowException) {
                                // resultCode为ITEM_NOT_OWNED或DEVELOPER_ERROR时不重试
                                if (throwable.resultCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED && throwable.resultCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                    // 非以上情况下，5秒后重试
                                    acknowledgeAndConsumeSubject.onNext(
                                        ConsumePurchaseAction(
                                            action.params, 5
                                        )
                                    )

                                }
                            }
                            // The failure is logged on every error, including ones that were just
                            // queued for retry. A purchase that keeps failing is therefore logged
                            // once per attempt.
                            PaymentLogger.getInstance()
                                .consumePurchaseFailed(
                                    action.params.productId,
                                    xdOrderId,
                                    action.params.billingOrderId,
                                    throwable.message
                                )
                        })

                } else {
                    TDSLogger.e("----ack & consume finished---- fail:${t?.message}")
                    PaymentLogger.getInstance().consumePurchaseFailed(
                        "",
                        "",
                        "",
                        t?.message ?: "unknown error."
                    )
                }
            })
    }

    /**
     * Entry point for finishing a purchase. It only queues work and returns at once, and the
     * result is reported through PaymentLogger instead of a return value.
     */
    override fun acknowledgeOrConsumePurchase(consumePurchaseParams: ConsumePurchaseParams) {
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("consumePurchaseInBackground: token = ${consumePurchaseParams.purchaseToken}, purchase state:${consumePurchaseParams.purchaseState}")
        }
        // A missing productId is logged as "-1" here. Later steps pass productId through
        // unchanged.
        PaymentLogger.getInstance().startConsumePurchase(
            consumePurchaseParams.productId ?: "-1",
            consumePurchaseParams.xdOrderId,
            consumePurchaseParams.billingOrderId
        )
        try {
            // Only purchases in the PURCHASED state are queued. A pending or unspecified purchase
            // is logged as a failure that quotes its state value, and nothing is retried.
            if (consumePurchaseParams.purchaseState == Purchase.PurchaseState.PURCHASED) {
                TDSLogger.i("consumePurchaseInBackground 111")
                // The second argument is the delay in seconds: the first attempt is queued with a
                // zero delay, while retries from the failure handler use 5.
                acknowledgeAndConsumeSubject.onNext(
                    ConsumePurchaseAction(
                        consumePurchaseParams,
                        0
                    )
                )
            } else {
                PaymentLogger.getInstance()
                    .consumePurchaseFailed(
                        consumePurchaseParams.productId ?: "-1",
                        consumePurchaseParams.xdOrderId,
                        consumePurchaseParams.billingOrderId,
                        "purchase state is not PURCHASED, value is ${consumePurchaseParams.purchaseState}"
                    )
            }
        } catch (e: Exception) {
            TDSLogger.w("acknowledgeOrConsumePurchase error: $e")
            PaymentLogger.getInstance()
                .consumePurchaseFailed(
                    "",
                    "",
                    "",
                    "consume purchase error due to purchase is null"
                )
        }
    }


    /**
     * Emits the same token it was given once the acknowledgement succeeds.
     * listen2AcknowledgeAndConsumePurchase ignores that value and consumes with the original
     * token.
     */
    override fun acknowledgePurchase(xdOrderId: String?, purchaseToken: String?): Single<String> {
        // Treats an empty token like null. With "" the value becomes null, and the method returns
        // a PARAM_ERROR Single without touching the billing client.
        val immutableTokenParam = purchaseToken?.let {
            if (it.isEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }

        return immutableTokenParam?.let {
            connect().flatMapSingle { billingClient ->
                Single.create<String> { emitter ->
                    val ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(it)
                        .build()

                    // Any response other than OK becomes a PayFlowException with the billing code.
                    // For example, ITEM_NOT_OWNED fails here and is later excluded from retries.
                    billingClient.acknowledgePurchase(ackParams) { billingResult ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("acknowledgePurchase task has disposed")
                            return@acknowledgePurchase
                        }
                        if (billingResult.isSuccessResult) {
                            TDSLogger.i("acknowledgePurchase onAcknowledgePurchaseResponse success")
                            emitter.onSuccess(it)
                        } else {
                            TDSLogger.e("acknowledgePurchase onAcknowledgePurchaseResponse fail: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")

                            // firstOrError after flatMapSingle means only the first connected
                            // client is used, and the resulting Single completes with this one
                            // callback's outcome.
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "acknowledgePurchase param: 'purchase' is null, please check."))
    }

    /**
     * Returns the shared flowable itself, so every caller subscribes to the same connection
     * source.
     */
    override fun connect(): Flowable<BillingClient> {
        return connectionFlowable
    }

    /**
     * Consumes a purchase by token and emits the token reported in the consume callback. Null or
     * empty tokens fail with PARAM_ERROR before any connection is made.
     */
    override fun consumePurchase(
        xdOrderId: String?,
        purchaseToken: String?
    ): Single<String> {
        val immutableTokenParam = purchaseToken?.let {
            if (it.isEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }
        return immutableTokenParam?.let {
            connect().flatMapSingle { billingClient ->
                Single.create<String> { emitter ->
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(it)
                        .build()

                    // A callback that arrives after the subscriber has disposed is logged and
                    // dropped. This happens when a disconnect disposes the chain mid-call.
                    billingClient.consumeAsync(consumeParams) { billingResult, token ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("consumePurchase task has disposed")
                            return@consumeAsync
                        }
                        if (billingResult.isSuccessResult) {
                            TDSLogger.i("consumeAsync onConsumeResponse success")
                            if (EnvHelper.isLogDebuggable()) {
                                TDSLogger.d("consumeAsync onConsumeResponse success token: $token")
                            }
                            emitter.onSuccess(token)
                        } else {
                            TDSLogger.e("consumeAsync onConsumeResponse fail: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "acknowledgePurchase param: 'purchaseToken' is null or empty, please check."))
    }

    /**
     * Must run before purchases can be reported or finished. It stores the subject that
     * onPurchasesUpdated writes to and starts the consume listener.
     */
    fun init(purchaseUpdateResultPublishSubject: PublishSubject<PurchaseUpdateResult>) {
        this.updateSubject = purchaseUpdateResultPublishSubject
        listen2AcknowledgeAndConsumePurchase()
    }

    /**
     * The Single only reports whether the purchase screen could be launched. The purchase outcome
     * itself arrives later through onPurchasesUpdated and the subject from init().
     */
    override fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): Single<PayResult> {
        return connect()
            .flatMap { billingClient ->
                val billingResult = billingClient.launchBillingFlow(activity, params)
                TDSLogger.i("billingResult: respCode = ${billingResult.responseCode}, debugMsg = ${billingResult.debugMessage}")
                Flowable.just(PayResult(billingResult))
            }.firstOrError()
    }

    /**
     * Called by the billing client for purchases made through launchBillingFlow. It maps the
     * response code to one of three PurchaseUpdateResult kinds.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        TDSLogger.i("----- onPurchaseUpdated call ------")
        val responseCode = billingResult.responseCode
        when (responseCode) {
            // On OK, one Success is emitted per purchase. A null or empty purchase list emits
            // nothing at all, so listeners get no event in that case.
            BillingClient.BillingResponseCode.OK -> {
                TDSLogger.i("------ purchase success ------")
                purchases?.forEach {
                    TDSLogger.i("purchase success:[$it]")
                    updateSubject?.onNext(PurchaseUpdateResult.Success(responseCode, it))
                }
            }
            // A cancel emits exactly one Canceled event whatever the purchase list holds. The
            // listed purchases are only logged.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                TDSLogger.i("------ purchase user canceled ------")
                purchases?.forEach {
                    TDSLogger.i("purchase user other:[$it]")
                }
                updateSubject?.onNext(PurchaseUpdateResult.Canceled(responseCode))
            }
            else -> {
                TDSLogger.i("------ handle any other error codes ------" + billingResult.debugMessage + ", code:${billingResult.responseCode}")
                purchases?.forEach {
                    TDSLogger.i("purchase user other:[$it]")
                }
                updateSubject?.onNext(
                    PurchaseUpdateResult.Failed(
                        responseCode,
                        billingResult.debugMessage
                    )
                )
            }
        }
    }

    /**
     * Fetches owned purchases of one product type. A null or empty type returns PARAM_ERROR
     * without connecting.
     */
    override fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper> {
        val immutableSkuTypeParam = skuType?.let {
            if(it.isNullOrEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }

        return immutableSkuTypeParam?.let { typeParam ->
            connect().flatMapSingle {
                Single.create<PurchasesResultWrapper> { emitter ->
                    val queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(typeParam).build()
                    // On success, the billing result and purchase list are wrapped together, so
                    // callers can read the response code as well as the list.
                    it.queryPurchasesAsync(queryPurchaseParams) { billingResult, purchases ->
                        if (emitter.isDisposed) {
                            TDSLogger.w("queryPurchases task has disposed")
                            return@queryPurchasesAsync
                        }

                        if (billingResult.isSuccessResult) {
                            TDSLogger.i("queryPurchasesAsync onQueryPurchasesResponse success, purchase size: ${purchases.size}")
                            emitter.onSuccess(
                                PurchasesResultWrapper(
                                    billingResult,
                                    purchases
                                )
                            )
                        } else {
                            TDSLogger.e("queryPurchasesAsync onQueryPurchasesResponse failed: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                            emitter.onError(billingResult.exceptionFromResult())
                        }
                    }
                }
            }.firstOrError()
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "queryPurchases param: 'skuType' is null oe empty, please check"))
    }

    /**
     * Looks only at one-time INAPP purchases, never subscriptions. Each owned purchase is
     * converted to a PurchaseDetails, and an empty result gives an empty list.
     */
    override fun queryRestoredPurchases(): Single<List<PurchaseDetails>> {
        return queryPurchases(BillingClient.ProductType.INAPP)
            .map { purchasesResult ->
                purchasesResult.purchasesList.map {
                    PurchaseDetails.Builder(it).build()
                }
            }
    }

    /**
     * Looks up one product id through queryWithProducts and returns the first entry of whichever
     * wrapper type came back.
     */
    override fun queryWithProduct(skuId: String?): Single<GoogleProductDetails> {
        val immutableSkuIdParam = skuId?.let {
            if (it.isNullOrEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }

        return immutableSkuIdParam?.let { skuIdParam ->
            queryWithProducts(listOf(skuIdParam)).flatMap { productDetailsWrapper ->
                if (productDetailsWrapper is GoogleProductWrapper.ProductDetailsWrapper) {
                    if (productDetailsWrapper.list.isNotEmpty()) {
                        return@flatMap Single.just(
                            GoogleProductDetails.newBuilder(
                                productDetailsWrapper.list[0]
                            ).build()
                        )
                    }
                }

                if (productDetailsWrapper is GoogleProductWrapper.SkuDetailsWrapper) {
                    if (productDetailsWrapper.list.isNotEmpty()) {
                        return@flatMap Single.just(
                            GoogleProductDetails.newBuilder(
                                productDetailsWrapper.list[0]
                            ).build()
                        )
                    }

                }
                // An OK response that found no matching product is still reported as an error, and
                // the message quotes the requested id.
                val failedMsg = "query by product id: $skuId find empty ProductDetails or SkuDetails, please check!"
                TDSLogger.e(failedMsg)
                Single.error(
                    XDGError(
                        XDGPaymentResult.PARAM_ERROR,
                        failedMsg
                    )
                )
            }
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "queryWithProduct param: 'skuId' is null or empty, please check."))
    }

    /**
     * Every id is queried as an INAPP product. A null or empty id list fails with PARAM_ERROR
     * before connecting.
     */
    override fun queryWithProducts(skuIds: List<String>?): Single<GoogleProductWrapper> {
        val immutableSkuIdsParam = skuIds?.let {
            if (it.isNullOrEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }
        return immutableSkuIdsParam?.let { skuIdsParam ->

            connect().flatMapSingle { billingClient ->
                Single.create<GoogleProductWrapper> { emitter ->
                    val featureSupportedResult = billingClient.isFeatureSupported("fff")
                    if (featureSupportedResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {

                        val skuDetailsParams =
                            SkuDetailsParams.newBuilder().setSkusList(skuIdsParam)
                                .setType(BillingClient.ProductType.INAPP)
                        // The legacy result is wrapped as SkuDetailsWrapper. Callers tell the two
                        // paths apart by wrapper type, and both queryWithProduct and
                        // startPayWithProduct do so.
                        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetailsList ->
                            if (emitter.isDisposed) {
                                TDSLogger.w("querySkuDetailsAsync task has disposed")
                                return@querySkuDetailsAsync
                            }

                            if (billingResult.isSuccessResult) {
                                // A null SKU list is logged as size -1 and replaced by an empty
                                // list, so the wrapper never holds null.
                                TDSLogger.i("querySkuDetailsAsync onSkuDetailsResponse success: size -> ${skuDetailsList?.size?:-1}")
                                emitter.onSuccess(
                                    GoogleProductWrapper.SkuDetailsWrapper(
                                        skuDetailsList ?: listOf()
                                    )
                                )

                            } else {
                                TDSLogger.e("querySkuDetailsAsync onSkuDetailsResponse failed: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                                emitter.onError(
                                    billingResult.exceptionFromResult()
                                )
                            }
                        }
                    } else {

                        // Each id becomes its own Product entry with type INAPP. For ids ["a","b"]
                        // the query carries two products.
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                .setProductList(skuIdsParam.map {
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(it)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                })
                        // The product details result is passed through unchanged as
                        // ProductDetailsWrapper, which may be empty when no id matches.
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, queryProductDetailsResult ->
                            if (emitter.isDisposed) {
                                TDSLogger.w("queryProductDetailsAsync task has disposed")
                                return@queryProductDetailsAsync
                            }

                            if (billingResult.isSuccessResult) {
                                TDSLogger.i("queryProductDetailsAsync onProductDetailsResponse success: size -> ${queryProductDetailsResult.size}")
                                emitter.onSuccess(
                                    GoogleProductWrapper.ProductDetailsWrapper(
                                        queryProductDetailsResult
                                    )
                                )

                            } else {
                                TDSLogger.e("queryProductDetailsAsync onProductDetailsResponse failed: code=${billingResult.responseCode}, debugMsg=${billingResult.debugMessage}")
                                emitter.onError(
                                    billingResult.exceptionFromResult()
                                )
                            }
                        }
                    }
                }
            }.firstOrError()
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "queryWithProducts param: 'skuIds' is null or empty, please check."))
    }

    /**
     * Chains product lookup into launchBillingFlow. The returned Single reports only whether the
     * purchase screen launched, and the purchase result comes through onPurchasesUpdated.
     */
    fun startPayWithProduct(activity: Activity, skuId: String?, userId: String?): Single<PayResult> {
        val immutableSkuIdParam = skuId?.let {
            if (it.isNullOrEmpty()) {
                return@let null
            } else {
                return@let it
            }
        }

        return immutableSkuIdParam?.let { skuIdParam ->
            queryWithProducts(listOf(skuIdParam)).flatMap { productWrapper ->
                val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                // The account id is set only for a non-empty userId. With null the safe call
                // yields null, which is not equal to false; with "" it yields true. Both cases
                // skip the call.
                if (userId?.isNullOrEmpty() == false) {
                    TDSLogger.i("startPayWithProduct userId: $userId")
                    billingFlowParamsBuilder.setObfuscatedAccountId(userId)
                }
                // With product details, every returned product goes into the flow params. With
                // legacy SKU details, only the first entry is passed.
                if (productWrapper is GoogleProductWrapper.ProductDetailsWrapper) {
                    billingFlowParamsBuilder.setProductDetailsParamsList(
                        productWrapper.list.map {
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(it)
                                .build()
                        })
                } else if (productWrapper is GoogleProductWrapper.SkuDetailsWrapper) {
                    billingFlowParamsBuilder.setSkuDetails(productWrapper.list[0])
                }
                launchBillingFlow(activity, billingFlowParamsBuilder.build())
            }
        } ?: Single.error(XDGError(XDGPaymentResult.PARAM_ERROR, "startPayWithProduct param: 'skuId' is null oe empty, please check"))
    }

    /**
     * Connection callbacks given to the billing client factory. This class does nothing on setup
     * finished, and on disconnect it disposes the running acknowledge/consume chain.
     */
    interface IBillingServiceConnectionStateListener {
        fun onBillingSetupFinished()
        fun onBillingServiceDisconnected()
    }
}
