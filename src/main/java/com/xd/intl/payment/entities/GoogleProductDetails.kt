/*
 * Flattens Play Billing's ProductDetails or the older SkuDetails into one value type. The builders
 * take the fields at once, and build returns that value.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/**
 * A Google Play product: its id, texts and one-time price (formatted, in micros, and currency).
 */
data class GoogleProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    val price: String?,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String?
) {
    /**
     * Holds a finished value; build returns the same instance each time, with nothing left to set.
     */
    class Builder internal constructor(private val details: GoogleProductDetails) {
        fun build() = details
    }

    companion object {
        @JvmStatic
        fun newBuilder(productDetails: ProductDetails): Builder {
            // Products without a one-time offer, such as subscriptions, have none. They get a null
            // price and currency and 0 micros.
            val offer = productDetails.oneTimePurchaseOfferDetails
            return Builder(
                GoogleProductDetails(
                    productDetails.productId, productDetails.title, productDetails.description,
                    offer?.formattedPrice, offer?.priceAmountMicros ?: 0, offer?.priceCurrencyCode
                )
            )
        }

        /**
         * SkuDetails always has a price, so every field is copied directly.
         */
        @JvmStatic
        fun newBuilder(skuDetails: SkuDetails) = Builder(
            GoogleProductDetails(
                skuDetails.sku, skuDetails.title, skuDetails.description,
                skuDetails.price, skuDetails.priceAmountMicros, skuDetails.priceCurrencyCode
            )
        )
    }
}
