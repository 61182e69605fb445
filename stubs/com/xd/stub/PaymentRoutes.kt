// Stand-in for the XD payment API's paths: orders, their verification, refunded orders.
package com.xd.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PaymentRoutes {
    /** The orders it created, by XD order id. */
    private val orders = ConcurrentHashMap<String, JSONObject>()
    private val nextId = AtomicInteger(1)

    fun register() {
        XDApiServer.route("/payment/v1/orders") { req ->
            val id = "XD${System.currentTimeMillis()}${nextId.getAndIncrement()}"
            val order = JSONObject().put("xdOrderId", id)
            listOf("gameOrderId", "productId", "roleId", "serverId").forEach { order.put(it, req.param(it)) }
            orders[id] = order
            XDApiServer.ok(order)
        }
        XDApiServer.route("/payment/v1/orders/verify") { req ->
            val order = req.param("xdOrderId")?.let { orders[it] }
            if (order == null || req.param("purchaseToken").isNullOrEmpty()) {
                XDApiServer.error(400, 40001, "no such order, or no purchase token")
            } else {
                XDApiServer.ok(order.put("billingOrderId", req.param("billingOrderId")).put("paid", true))
            }
        }
        XDApiServer.route("/payment/v1/refunds") {
            XDApiServer.ok(JSONArray(orders.values.filter { it.optBoolean("refunded") }))
        }
    }

    /** Refunds a paid order, as the store does when the player asks it to. */
    fun refund(xdOrderId: String) {
        orders[xdOrderId]?.takeIf { it.optBoolean("paid") }?.put("refunded", true)
    }
}
