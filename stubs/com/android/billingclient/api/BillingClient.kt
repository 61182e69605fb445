// Stand-in for Google Play Billing's BillingClient: a store on this machine that answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers from its catalogue, which its caller fills. A purchase ends unpaid (the sheet is closed
 * without payment) unless a test's own call to approveNextPurchase() made it succeed; the purchases
 * it then holds are the ones acknowledge and consume act on.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Builds even with no listener set, where the Play Billing library throws
         * IllegalArgumentException.
         */
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = serviceAvailable
        // The result arrives at once on the calling thread, as do the answers of the methods below
        // except launchBillingFlow; the library answers asynchronously.
        stateListener.onBillingSetupFinished(answer())
    }

    /**
     * The feature is ignored: each one counts as supported while the service is available, where
     * the library answers FEATURE_NOT_SUPPORTED for those the device lacks.
     */
    fun isFeatureSupported(feature: String): BillingResult = answer()

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList?.firstOrNull()?.productDetails?.productId
            ?: params.skuDetails?.sku
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product to buy")
        val paid = payNext.getAndSet(false)
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val purchase = Purchase(
                    "GPA.stand-in-${UUID.randomUUID()}", UUID.randomUUID().toString(), listOf(productId),
                    Purchase.PurchaseState.PURCHASED
                )
                held.add(purchase)
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(purchase))
            } else {
                listener?.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.USER_CANCELED, "closed without payment"), null
                )
            }
        }
        return answer()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = held.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase != null && serviceAvailable) purchase.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(answer(purchase != null))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = held.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase != null && serviceAvailable) held.remove(purchase)
        listener.onConsumeResponse(answer(purchase != null), params.purchaseToken)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // The product type in params is ignored; every held purchase is listed.
        listener.onQueryPurchasesResponse(answer(), held.toList())
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(answer(), catalogue.filter { it.productId in params.skusList }.map {
            val offer = it.oneTimePurchaseOfferDetails
            SkuDetails(it.productId, it.title, it.description, offer?.formattedPrice, offer?.priceAmountMicros ?: 0,
                offer?.priceCurrencyCode)
        })
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        listener.onProductDetailsResponse(answer(), catalogue.filter { it.productId in ids })
    }

    private fun answer(owned: Boolean = true): BillingResult = when {
        !serviceAvailable -> BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "billing service unavailable")
        !owned -> BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned")
        else -> BillingResult(BillingResponseCode.OK, "")
    }

    companion object {
        /** The store's products: its caller fills it, as a developer fills the store's. */
        val catalogue: MutableList<ProductDetails> = CopyOnWriteArrayList()
        private val held = CopyOnWriteArrayList<Purchase>()
        private val payNext = AtomicBoolean(false)

        /** Whether the Play service answers; a test may switch it off for a while. */
        @Volatile
        var serviceAvailable = true

        /** Makes the next purchase end paid: only a test's own call does this. */
        fun approveNextPurchase() = payNext.set(true)

        /**
         * The context is ignored.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}
