/*
 * Tests XDGPayment against BillingClient's catalogue and purchase approval and against the local
 * API server with PaymentRoutes. fillCatalogue leaves one product, gems; setUp starts the server,
 * fills the catalogue and inits payment with a fresh activity. Every callback appends (result,
 * data) to answers, a thread-safe list the tests poll with awaitUntil. paidPurchase approves the
 * next purchase, pays, and takes the first answer off the list so later waits see only new
 * answers. The tests cover product queries, cancelled and paid purchases, bad input, web pay
 * through a JavaScript bridge, restore, and refund checks with and without a dialog.
 */
package com.xd.intl.payment

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.xd.aliyun.log.AliyunLogService
import com.xd.intl.common.R
import com.xd.intl.payment.api.PayDetailsParams
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.entities.GoogleProductDetails
import com.xd.intl.payment.entities.ProductSkuInfo
import com.xd.intl.payment.entities.XDGTransactionInfo
import com.xd.intl.payment.ui.PayWebViewActivity
import com.xd.intl.payment.ui.RefundDialogFragment
import com.xd.intl.payment.utils.IncompleteTransactionManager
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.stub.PaymentRoutes
import com.xd.stub.XDApiServer
import com.xd.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

fun fillCatalogue() {
    // Cleared first so each test sees only the gems product.
    BillingClient.catalogue.clear()
    // The price is in micros: $0.99 is 0.99 × 1,000,000 = 990_000.
    BillingClient.catalogue.add(
        ProductDetails("gems", "Gems", "A pouch of gems", ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990_000, "USD"))
    )
}

@RunWith(RobolectricTestRunner::class)
class XDGPaymentTest {
    private lateinit var activity: Activity
    private val answers = CopyOnWriteArrayList<Pair<XDGPaymentResult, Any?>>()

    private fun <T> callback() = XDGPaymentCallback<T> { result, data -> answers.add(result to data) }

    @Before
    fun setUp() {
        XDApiServer.start()
        fillCatalogue()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        XDGPayment.init(activity)
    }

    private fun paidPurchase(): XDGTransactionInfo {
        // Without this approval the purchase stays unpaid and answers CANCEL, as
        // unpaidPurchaseAnswersCanceledOnce shows.
        BillingClient.approveNextPurchase()
        XDGPayment.payWithProduct("game-1", "gems", "role-1", "server-1", "", callback())
        awaitUntil { answers.isNotEmpty() }
        assertEquals(XDGPaymentResult.SUCCESS, answers[0].first.code)
        // Removing the answer leaves the list empty for the test's next awaitUntil.
        return (answers.removeAt(0).second as XDGTransactionInfo)
    }

    @Test
    fun productListsComeFromTheStore() {
        // "unknown" isn't in the catalogue; only gems comes back.
        XDGPayment.queryProductList(listOf("gems", "unknown"), callback())
        awaitUntil { answers.size == 1 }
        XDGPayment.queryWithProductIds(listOf("gems"), callback())
        awaitUntil { answers.size == 2 }
        // The ProductSkuInfo fields come from the catalogue entry.
        assertEquals(listOf(ProductSkuInfo("gems", "Gems", "A pouch of gems", "$0.99")), answers[0].second)
        assertEquals(990_000L, (answers[1].second as List<*>).filterIsInstance<GoogleProductDetails>().single().priceAmountMicros)
    }

    @Test
    fun unpaidPurchaseAnswersCanceledOnce() {
        val params = PaymentParams.newBuilder().setProductId("gems").setRoleId("role-1").setServerId("s").build()
        XDGPayment.initiatePayment(activity, params, callback())
        awaitUntil { answers.isNotEmpty() }
        val answeredAt = System.currentTimeMillis()
        // Waits 300 ms after the first answer, so any second answer would have time to arrive.
        awaitUntil { System.currentTimeMillis() - answeredAt > 300 }
        assertEquals(listOf(XDGPaymentResult.CANCEL), answers.map { it.first.code })
    }

    @Test
    fun paidPurchaseIsVerifiedThenConsumed() {
        val order = paidPurchase()
        assertEquals("game-1", order.gameOrderId)
        // The billing order id starts with "GPA.".
        assertTrue(order.billingOrderId!!.startsWith("GPA."))
        // Consumption is logged in the background; iteration holds the records' lock.
        awaitUntil {
            synchronized(AliyunLogService.records) {
                AliyunLogService.records.any { it.event == "consume_purchase_success" && it.fields["xd_order_id"] == order.xdOrderId }
            }
        }
        // A consumed order is no longer among the incomplete transactions.
        assertTrue(IncompleteTransactionManager.getInstance().getTransactions().none { it.xdOrderId == order.xdOrderId })
    }

    @Test
    fun badInputFailsThroughTheCallback() {
        XDGPayment.queryWithProductIds(emptyList(), callback())
        XDGPayment.pay(PayDetailsParams.newBuilder().setProductId("").setRoleId("r").build(), callback())
        XDGPayment.pay("alipay", PayDetailsParams.newBuilder().setProductId("gems").build(), callback())
        awaitUntil { answers.size == 3 }
        // An empty id list, an empty product id and a web channel without a role id each fail with
        // 9999.
        assertEquals(listOf(9999, 9999, 9999), answers.map { it.first.code })
    }

    @Test
    fun webPayAnswersWithThePageMessage() {
        // Makes startActivity fail for an activity that isn't declared.
        shadowOf(activity.application).checkActivities(true)
        XDGPayment.payWithWeb("game-2", "gems", "Gems", 0.99, "role-1", "server-1", "x", callback())
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(PayWebViewActivity::class.java, intent).setup().get()
        val webView = screen.findViewById<WebView>(R.id.web_view)
        val url = shadowOf(webView).lastLoadedUrl
        // A second start returns the server's base URL, which the page URL starts with, carrying
        // the order and product ids.
        assertTrue(url, url.startsWith(XDApiServer.start()) && url.contains("orderId=game-2&productId=gems"))
        val bridge = shadowOf(webView).getJavascriptInterface("XDJSBridge")
        // Calls postMessage by reflection as the page would; its code and msg become the payment
        // result and the screen finishes.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, """{"code":0,"msg":"paid"}""")
        awaitUntil { answers.isNotEmpty() }
        assertEquals(XDGPaymentResult(0, "paid"), answers.single().first)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun restoreIsUnsupported() {
        XDGPayment.queryRestoredPurchases(callback())
        // Answers at once with code -1, so no wait is needed.
        assertEquals(-1, answers.single().first.code)
    }

    @Test
    fun refundCheckShowsRefundedOrdersUntilClosed() {
        XDGPayment.checkRefundStatusWithUI(callback())
        awaitUntil { answers.isNotEmpty() }
        // With no refunded orders the answer is an empty list and no dialog is shown.
        assertEquals(emptyList<Any>(), answers.removeAt(0).second)
        assertNull(activity.fragmentManager.findFragmentByTag("xd_refund_orders"))

        val order = paidPurchase()
        // Marks the order as refunded on the server.
        PaymentRoutes.refund(order.xdOrderId!!)
        XDGPayment.checkRefundStatus(callback())
        awaitUntil { answers.isNotEmpty() }
        assertEquals(listOf(order), answers.removeAt(0).second)

        XDGPayment.checkRefundStatusWithUI(callback())
        awaitUntil { activity.fragmentManager.findFragmentByTag("xd_refund_orders") != null }
        val dialog = activity.fragmentManager.findFragmentByTag("xd_refund_orders") as RefundDialogFragment
        // With the UI, the answer is held until the dialog is closed.
        assertTrue(answers.isEmpty())
        dialog.dialog.findViewById<Button>(R.id.btn_refund_close).performClick()
        awaitUntil { answers.isNotEmpty() }
        assertEquals(listOf(order), answers.single().second)
    }
}
