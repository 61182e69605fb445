package com.xd.intl.payment

import android.app.Activity
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.XDGTransactionInfo
import com.xd.intl.payment.wallet.XDGPaymentResult

/**
 * 内购对接入口
 *
 * payment 相关入口
 */
object XDGPayment {

    /**
     * 初始化内购
     *
     * @param activity 传入当前的 Activity
     */
    @JvmStatic
    fun init(activity: Activity) {
        // Every entry point here only forwards to the shared AbsPaymentLib instance. This object
        // keeps no state of its own.
        AbsPaymentLib.getInstance().init(activity)
    }

    /**
     * 初始化内购
     *
     * @param activity 传入当前的 Activity
     * @param params 充值参数，[PaymentParams]
     * @param paymentCallback 充值结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun initiatePayment(activity: Activity, params: PaymentParams, paymentCallback: XDGPaymentCallback<Any>) {
        // The params object carries gameOrderId, productId, roleId, serverId and ext. Any field
        // left unset on its builder arrives here as null.
        AbsPaymentLib.getInstance().initiatePayment(activity, params, paymentCallback)
    }

    /**
     * 查询商品列表
     *
     * @param productIds 商品 id 列表
     * @param paymentCallback 查询商品结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun queryProductList(productIds: List<String>, paymentCallback: XDGPaymentCallback<List<ProductSkuInfo>>) {
        AbsPaymentLib.getInstance().queryProductList(productIds, paymentCallback)
    }

    /**
     * 拉起支付
     *
     * @param orderId
     * @param productId
     * @param roleId
     * @param serverId
     * @param extra
     * @param paymentCallback 充值结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun payWithProduct(
        orderId: String,
        productId: String,
        roleId: String,
        serverId: String,
        extra: String,
        paymentCallback: XDGPaymentCallback<Any>
    ) {
        AbsPaymentLib.getInstance().payWithProduct(orderId, productId, roleId, serverId, extra, paymentCallback)
    }

    /**
     * 拉起支付
     *
     * @param orderId
     * @param productId
     * @param productName
     * @param payAmount
     * @param roleId
     * @param serverId
     * @param extras
     * @param paymentCallback 充值结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun payWithWeb(
        orderId: String,
        productId: String,
        productName: String,
        payAmount: Double,
        roleId: String,
        serverId: String,
        extras: String,
        paymentCallback: XDGPaymentCallback<Any>
    ) {
        // Arguments are passed by position. orderId, productId, productName, roleId, serverId and
        // extras are all Strings, so a swapped pair would still compile.
        AbsPaymentLib.getInstance().payWithWeb(
            orderId,
            productId,
            productName,
            payAmount,
            roleId,
            serverId,
            extras,
            paymentCallback
        )
    }

    /**
     * 拉起支付
     *
     * @param params 支付详情参数，[PayDetailsParams]
     * @param paymentCallback 充值结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun pay(params: PayDetailsParams, paymentCallback: XDGPaymentCallback<Any>) {
        AbsPaymentLib.getInstance().pay(params, paymentCallback)
    }

    /**
     * 拉起支付
     *
     * @param payType 支付方式
     * @param params 支付详情参数，[PayDetailsParams]
     * @param paymentCallback 充值结果回调，[XDGPaymentCallback]
     */
    @JvmStatic
    fun pay(payType: String, params: PayDetailsParams, paymentCallback: XDGPaymentCallback<Any>) {
        // Same as the overload above, but the caller names the pay type instead of leaving it out.
        AbsPaymentLib.getInstance().pay(payType, params, paymentCallback)
    }

    /**
     * 恢复已完成的交易，暂不支持，总是回调错误码 -1
     *
     * @param paymentCallback 查询结果回调，结果为 [List] 类型 [XDGTransactionInfo]
     */
    @JvmStatic
    fun queryRestoredPurchases(paymentCallback: XDGPaymentCallback<List<XDGTransactionInfo>>?) {
        TDSLogger.w("queryRestoredPurchases is unsupported")
        // With a null callback, the warning log is the only effect. The error result is paired
        // with an empty list rather than null.
        paymentCallback?.onPaymentCallback(
            XDGPaymentResult(-1, "queryRestoredPurchases is unsupported"),
            emptyList()
        )
    }


    /**
     * 支付购买恢复，暂不支持，总是回调错误码 -1
     *
     * @param xdgTransactionInfo 历史交易记录
     * @param orderId
     * @param productId
     * @param roleId
     * @param serverId
     * @param ext
     * @param paymentCallback 成功失败回调
     */
    @JvmStatic
    fun restorePurchase(
        xdgTransactionInfo: XDGTransactionInfo,
        orderId: String,
        productId: String,
        roleId: String,
        serverId: String,
        ext: String,
        paymentCallback: XDGPaymentCallback<Any>?
    ) {
        // None of the transaction or order arguments are read. The result is always code -1 with
        // null data.
        TDSLogger.w("restorePurchase is unsupported")
        paymentCallback?.onPaymentCallback(
            XDGPaymentResult(-1, "restorePurchase is unsupported"),
            null
        )
    }

    /**
     * 检测退款状态
     *
     * @see AbsPaymentLib.checkRefundStatus
     */
    @Deprecated(
        message = "从 6.17.1 开始，不再推荐使用该方法，建议使用 checkRefundStatusWithUI(callback)，该方法会弹出 UI",
        replaceWith = ReplaceWith("checkRefundStatusWithUI(callback)")
    )
    /**
     * Java callers still get a static method here, and they also see the deprecation.
     */
    @JvmStatic
    fun checkRefundStatus(callback: XDGPaymentCallback<Any>) {
        // This is kept only for existing callers. The UI variant below is the replacement named in
        // the deprecation.
        AbsPaymentLib.getInstance().checkRefundStatus(callback)
    }

    /**
     * 检测退款状态，会弹出 UI
     *
     * @see AbsPaymentLib.checkRefundStatusWithUI
     */
    @JvmStatic
    fun checkRefundStatusWithUI(callback: XDGPaymentCallback<Any>) {
        AbsPaymentLib.getInstance().checkRefundStatusWithUI(callback)
    }

    /**
     * 查询商品列表
     *
     * @param productIds 商品 id 列表
     * @param paymentCallback 查询商品结果回调，结果为 List [GoogleProductDetails]
     */
    @JvmStatic
    fun queryWithProductIds(productIds: List<String>, paymentCallback: XDGPaymentCallback<List<GoogleProductDetails>>) {
        AbsPaymentLib.getInstance().queryWithProductIds(productIds, paymentCallback)
    }

}
