package com.xd.intl.payment.wallet.flow

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.wallet.GoogleBillingPayImpl
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** Connects the store's BillingClient for the SDK. */
class BillingClientFactory(private val context: Context) {
    /**
     * Each subscriber gets the connected client once it is ready. The client is kept and shared
     * (purchase updates reach its listener) until the service reports a disconnect; the next
     * subscriber then connects a new one. A failed setup is the subscriber's error.
     */
    fun createBillingFlowable(
        listener: PurchasesUpdatedListener,
        stateListener: GoogleBillingPayImpl.IBillingServiceConnectionStateListener
    ): Flowable<BillingClient> {
        var connected: BillingClient? = null
        return Flowable.create({ emitter ->
            connected?.takeIf { it.isReady }?.let {
                emitter.onNext(it)
                return@create
            }
            val client = BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build()
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        connected = client
                        stateListener.onBillingSetupFinished()
                        emitter.onNext(client)
                    } else {
                        emitter.tryOnError(PayFlowException(billingResult.responseCode, billingResult.debugMessage))
                    }
                }

                override fun onBillingServiceDisconnected() {
                    connected = null
                    stateListener.onBillingServiceDisconnected()
                    emitter.onComplete()
                }
            })
        }, BackpressureStrategy.LATEST)
    }
}
