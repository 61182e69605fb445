/*
 * Checks how GoogleBillingPayImpl reports purchases, consumes them and validates input, watching
 * only what it emits. init hands the implementation a PublishSubject, and each test subscribes to
 * that subject with test() before it triggers anything. Purchase callbacks arrive as Success,
 * Canceled or Failed values on the subject. Consume attempts are tracked through the
 * AliyunLogService records, counted by event and xd_order_id. BillingClient's static switches are
 * set before each call they should affect and are restored in finally.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.xd.aliyun.log.AliyunLogService
import com.xd.intl.common.base.XDGError
import com.xd.testing.awaitUntil
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.fillCatalogue
import com.xd.intl.payment.models.ConsumePurchaseParams
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleBillingPayImplTest {
    /**
     * A PublishSubject does not replay, so a value emitted before test() subscribes is lost to
     * that observer.
     */
    private val updates = PublishSubject.create<PurchaseUpdateResult>()
    private val billing = GoogleBillingPayImpl().also { it.init(updates) }

    /**
     * Counts under the records list's own lock, because consume results are logged asynchronously
     * while awaitUntil polls.
     */
    private fun logs(event: String, xdOrderId: String) = synchronized(AliyunLogService.records) {
        AliyunLogService.records.count { it.event == event && it.fields["xd_order_id"] == xdOrderId }
    }

    @Test
    fun purchaseUpdatesBecomeSuccessCanceledOrFailed() {
        val seen = updates.test()
        val purchases = listOf("a", "b").map { Purchase("GPA.$it", "token-$it", listOf(it), Purchase.PurchaseState.PURCHASED) }
        // An OK result with two purchases should give one Success per purchase, in list order.
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), purchases.toMutableList())
        // An OK result with a null list is expected to emit nothing, which is why the Canceled
        // value is at index 2 and not 3.
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), null)
        // A cancel gives one Canceled carrying the response code, even though purchases are passed
        // along.
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, ""), purchases.toMutableList())
        billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "down"), null)
        val values = seen.values()
        assertEquals(purchases, values.take(2).map { (it as PurchaseUpdateResult.Success).purchase })
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, (values[2] as PurchaseUpdateResult.Canceled).code)
        assertEquals("down", (values[3] as PurchaseUpdateResult.Failed).message)
        // The total of 4 rules out extra values: 2 successes, nothing for the null list, and 1
        // each for the cancel and the failure.
        assertEquals(4, values.size)
    }

    @Test
    fun failedConsumeIsRetriedUnlessTheItemIsNotOwned() {
        fillCatalogue()
        val paid = updates.test()
        BillingClient.approveNextPurchase()
        // The pay flow runs once subscribed, and its purchase is read from updates rather than
        // from this subscription.
        billing.startPayWithProduct(Robolectric.buildActivity(Activity::class.java).setup().get(), "gems", "role-1").subscribe()
        awaitUntil { paid.valueCount() == 1 }
        val purchase = (paid.values()[0] as PurchaseUpdateResult.Success).purchase

        // This token was never bought, so its consume fails. The final count of 1 for xd-gone
        // shows that it is not retried.
        billing.acknowledgeOrConsumePurchase(ConsumePurchaseParams("gone", "no-such-token", Purchase.PurchaseState.PURCHASED, true, "xd-gone", null))
        awaitUntil { logs("consume_purchase_failed", "xd-gone") == 1 }
        try {
            // BillingClient's switch is static, so finally must turn it back on or later tests
            // would run against an unavailable service.
            BillingClient.serviceAvailable = false
            billing.acknowledgeOrConsumePurchase(
                ConsumePurchaseParams("gems", purchase.purchaseToken, purchase.purchaseState, false, "xd-held", purchase.orderId)
            )
            awaitUntil { logs("consume_purchase_failed", "xd-held") == 1 }
            val failedAt = System.currentTimeMillis()
            // The service stays down for over a second after the first failure. A retry inside
            // that second would log a second failure and make the final count 2.
            awaitUntil { System.currentTimeMillis() - failedAt > 1000 }
        } finally {
            BillingClient.serviceAvailable = true
        }
        // The longer timeout leaves room for the delayed retry once the service is back.
        awaitUntil(10_000) { logs("consume_purchase_success", "xd-held") == 1 }
        assertEquals(listOf(1, 1), listOf(logs("consume_purchase_failed", "xd-held"), logs("consume_purchase_failed", "xd-gone")))
    }

    @Test
    fun emptyInputFailsWith9999() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Each of the six calls gets an empty string, null or an empty list, and its Single must
        // fail with XDGError code 9999. The activity is built but never set up, because the input
        // check comes first.
        listOf(
            billing.acknowledgePurchase("xd", ""), billing.consumePurchase("xd", null), billing.queryPurchases(""),
            billing.queryWithProduct(""), billing.queryWithProducts(emptyList()), billing.startPayWithProduct(activity, null, "r")
        ).forEach { single -> single.test().assertError { it is XDGError && it.code == 9999 } }
    }
}
