package com.xd.intl.payment.entities

/**
 * 商品信息：id, title, description and formatted price
 */
data class ProductSkuInfo(val productId: String, val title: String, val description: String, val price: String?)
