// Stand-in for Google Play Billing's request parameters and their builders.
package com.android.billingclient.api

/** Builds the acknowledge and consume parameters: both carry just a purchase token. */
class PurchaseTokenParamsBuilder<T> internal constructor(private val make: (String) -> T) {
    private var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    /**
     * An unset token builds as an empty string, where the library's acknowledge and consume
     * builders throw IllegalArgumentException.
     */
    fun build() = make(token)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>?,
    val skuDetails: SkuDetails?,
    val obfuscatedAccountId: String?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParams: List<ProductDetailsParams>? = null
        private var skuDetails: SkuDetails? = null
        private var accountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParams = list }
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setObfuscatedAccountId(obfuscatedAccountId: String) = apply { accountId = obfuscatedAccountId }
        /**
         * Builds with no product set; the library throws here, while this stub's launchBillingFlow
         * answers DEVELOPER_ERROR instead.
         */
        fun build() = BillingFlowParams(productDetailsParams, skuDetails, accountId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
