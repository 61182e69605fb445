// Stand-in for Google Play Billing's product and purchase records.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )
}

class SkuDetails(
    val sku: String,
    val title: String,
    val description: String,
    val price: String?,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String?
)

class Purchase(val orderId: String?, val purchaseToken: String, val products: List<String>, val purchaseState: Int) {
    var isAcknowledged = false
        internal set

    /**
     * Only PURCHASED is defined; the library also has PENDING and UNSPECIFIED_STATE.
     */
    object PurchaseState {
        const val PURCHASED = 1
    }
}
