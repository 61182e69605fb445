/*
 * Snapshots a billing Purchase's order id, product ids, token and state; because the constructor
 * is private, Builder is the only way to make one.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.Purchase

/** A purchase the store holds. */
class PurchaseDetails private constructor(
    val orderId: String?,
    val productIds: List<String>,
    val purchaseToken: String,
    val purchaseState: Int
) {
    class Builder(private val purchase: Purchase) {
        fun build() = PurchaseDetails(purchase.orderId, purchase.products, purchase.purchaseToken, purchase.purchaseState)
    }
}
