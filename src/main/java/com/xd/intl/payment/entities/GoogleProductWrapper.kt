package com.xd.intl.payment.entities

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/** A product query's answer, from the ProductDetails API or the older SkuDetails one. */
sealed class GoogleProductWrapper {
    class ProductDetailsWrapper(val list: List<ProductDetails>) : GoogleProductWrapper()

    class SkuDetailsWrapper(val list: List<SkuDetails>) : GoogleProductWrapper()
}
