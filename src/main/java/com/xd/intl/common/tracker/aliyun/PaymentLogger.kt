/*
 * Sends payment analytics to the Aliyun log service under the payment topic, through one instance
 * from getInstance. Each method is one step of a purchase, from starting the pay flow to its
 * finish and the consuming of the purchase, named by a fixed event with product and order ids as
 * fields. The finish carries a code and message, and a failed consume carries a reason.
 */
package com.xd.intl.common.tracker.aliyun

import com.xd.aliyun.log.AliyunLogService

/** Sends each payment step, its name and fields, to the Aliyun log service. */
class PaymentLogger private constructor() {
    /**
     * Fields go into a map in argument order; null ids are sent as null values.
     */
    private fun log(event: String, vararg fields: Pair<String, Any?>) {
        AliyunLogService.send(TOPIC, event, mapOf(*fields))
    }

    fun startPay(productId: String?, payType: String, gameOrderId: String?) =
        log("start_pay", "product_id" to productId, "pay_type" to payType, "game_order_id" to gameOrderId)
    fun payFinished(productId: String?, xdOrderId: String?, code: Int, msg: String?) =
        log("pay_finished", "product_id" to productId, "xd_order_id" to xdOrderId, "code" to code, "msg" to msg)
    fun startConsumePurchase(productId: String, xdOrderId: String?, billingOrderId: String?) =
        log("start_consume_purchase", "product_id" to productId, "xd_order_id" to xdOrderId,
            "billing_order_id" to billingOrderId)
    fun consumePurchaseSuccess(productId: String?, xdOrderId: String?, billingOrderId: String?) =
        log("consume_purchase_success", "product_id" to productId, "xd_order_id" to xdOrderId,
            "billing_order_id" to billingOrderId)
    fun consumePurchaseFailed(productId: String?, xdOrderId: String?, billingOrderId: String?, reason: String?) =
        log("consume_purchase_failed", "product_id" to productId, "xd_order_id" to xdOrderId,
            "billing_order_id" to billingOrderId, "reason" to reason)

    companion object {
        private const val TOPIC = "payment"
        private val INSTANCE = PaymentLogger()

        @JvmStatic
        fun getInstance(): PaymentLogger = INSTANCE
    }
}
