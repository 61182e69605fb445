package com.xd.example

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.payment.XDGPayment
import com.xd.intl.payment.api.PaymentParams
import com.xd.intl.payment.ui.PayWebViewActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The game's payment: init, its product list, a purchase (the store answers unpaid), web pay, refunds. */
fun GameActivity.playPayment() {
    // The product has to be in the store's catalogue before the product list or the purchase asks
    // for it, so it is added first.
    BillingClient.catalogue.add(
        ProductDetails("gems_100", "100 gems", "A pouch of 100 gems",
            ProductDetails.OneTimePurchaseOfferDetails("US$0.99", 990_000, "USD"))
    )
    XDGPayment.init(this)
    print("payment init", "done")

    var answered = false
    XDGPayment.queryProductList(listOf("gems_100")) { result, products ->
        print("product list", "$result $products")
        answered = true
    }
    settle { answered }

    answered = false
    val params = PaymentParams.newBuilder().setGameOrderId("game-order-1").setProductId("gems_100")
        .setRoleId("role-7").setServerId("server-1").setExt("{\"bonus\":0}").build()
    XDGPayment.initiatePayment(this, params) { result, data ->
        print("purchase", "$result $data")
        answered = true
    }
    // The purchase gets up to 5 seconds, not settle's default 2.
    settle(5000) { answered }

    answered = false
    XDGPayment.payWithWeb("game-order-2", "gems_100", "100 gems", 0.99, "role-7", "server-1", "") { result, data ->
        print("web pay", "$result $data")
        answered = true
    }
    settle(500)
    // peekNextStartedActivity reads the started intent without taking it off the queue, so the
    // next line can still take it to build the page.
    print("web pay page", shadowOf(this).peekNextStartedActivity()?.getStringExtra(XDWebViewActivity.EXTRA_URL))
    // The player leaves the web pay page without paying.
    Robolectric.buildActivity(PayWebViewActivity::class.java, shadowOf(this).nextStartedActivity).setup().destroy()
    // The web pay answer is awaited only after the page has been built and destroyed.
    settle { answered }

    answered = false
    XDGPayment.checkRefundStatusWithUI { result, orders ->
        print("refund check", "$result $orders")
        answered = true
    }
    // The refund check also gets up to 5 seconds.
    settle(5000) { answered }
}
