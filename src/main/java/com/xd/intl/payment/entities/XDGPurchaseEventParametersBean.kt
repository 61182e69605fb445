package com.xd.intl.payment.entities

/** One purchase's values, from the game's parameters and, once created, the XD order. */
class XDGPurchaseEventParametersBean(
    val gameOrderId: String?,
    val productId: String?,
    val roleId: String?,
    val serverId: String?,
    val ext: String?
) {
    var xdOrderId: String? = null
}
