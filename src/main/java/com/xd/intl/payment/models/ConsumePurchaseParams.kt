package com.xd.intl.payment.models

/** A verified purchase to finish at the store, and the XD order it paid for. */
class ConsumePurchaseParams(
    val productId: String?,
    val purchaseToken: String?,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
    val xdOrderId: String?,
    val billingOrderId: String?
)
