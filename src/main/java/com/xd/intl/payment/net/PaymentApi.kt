package com.xd.intl.payment.net

import com.xd.intl.payment.entities.XDGTransactionInfo
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The XD payment API. */
internal interface PaymentApi {
    /** Creates the XD order of a purchase. */
    @POST("payment/v1/orders")
    fun createOrder(@Body body: Map<String, String?>): Observable<XDGTransactionInfo>

    /** Has the XD server check a store purchase against its order, and credit it. */
    @POST("payment/v1/orders/verify")
    fun verifyPurchase(@Body body: Map<String, String?>): Observable<XDGTransactionInfo>

    /** The player's refunded orders. */
    @GET("payment/v1/refunds")
    fun refundedOrders(): Observable<List<XDGTransactionInfo>>
}
