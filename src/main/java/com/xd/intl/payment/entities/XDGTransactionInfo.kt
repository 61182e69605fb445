package com.xd.intl.payment.entities

/**
 * 交易信息：an XD order as the XD payment API reports it (created, paid or refunded).
 */
data class XDGTransactionInfo(
    val xdOrderId: String? = null,
    val gameOrderId: String? = null,
    val productId: String? = null,
    val roleId: String? = null,
    val serverId: String? = null,
    val billingOrderId: String? = null
)
