/*
 * Holds one payment request's details as an immutable, Serializable value assembled through the
 * nested Builder. Callers take a Builder from newBuilder, chain setters that each return the same
 * Builder, then call build. Build copies the Builder's current fields into a new instance through
 * the private secondary constructor. Fields never set stay null, and payAmount stays 0.0.
 */
package com.xd.intl.payment.api

import java.io.Serializable

/**
 * 充值详情
 */
class PayDetailsParams private constructor(
    val gameOrderId: String?,
    val productId: String?,
    val productName: String?,
    val payAmount: Double,
    val roleId: String?,
    val serverId: String?,
    val ext: String?
) : Serializable {

    /**
     * Passes the Builder fields in the primary constructor's parameter order. Swapping two
     * same-typed arguments, such as roleId and serverId, would still compile but store each value
     * in the wrong field.
     */
    private constructor(builder: Builder) : this(
        builder.gameOrderId,
        builder.productId,
        builder.productName,
        builder.payAmount,
        builder.roleId,
        builder.serverId,
        builder.ext
    )

    companion object {
        /**
         * @return [Builder] new instance
         */
        @JvmStatic
        fun newBuilder() = Builder()
    }

    /**
     * [PayDetailsParams] Builder
     */
    class Builder {

        /**
         * Internal so the secondary constructor can read them. A later setter call overwrites an
         * earlier one, and one Builder can build several instances.
         */
        internal var gameOrderId: String? = null
        internal var productId: String? = null
        internal var ext: String? = null
        internal var productName: String? = null
        internal var payAmount: Double = 0.0
        internal var roleId: String? = null
        internal var serverId: String? = null

        /**
         * 设置游戏订单 id
         *
         * @param orderId 游戏订单 id
         */
        fun setGameOrderId(orderId: String) = apply {
            // Setters accept only non-null strings, but the fields stay nullable because unset
            // ones remain null.
            this.gameOrderId = orderId
        }

        /**
         * 设置商品 id
         *
         * @param productId 商品 id
         */
        fun setProductId(productId: String) = apply {
            this.productId = productId
        }

        /**
         * 设置商品名
         *
         * @param productName 商品名
         */
        fun setProductName(productName: String) = apply {
            this.productName = productName
        }

        /**
         * 设置支付金额
         *
         * @param payAmount 支付金额
         */
        fun setPayAmount(payAmount: Double) = apply {
            this.payAmount = payAmount
        }

        /**
         * 设置扩展参数
         *
         * @param ext 扩展参数
         */
        fun setExt(ext: String) = apply {
            this.ext = ext
        }

        /**
         * 设置游戏角色 id
         *
         * @param roleId 游戏角色 id
         */
        fun setRoleId(roleId: String) = apply {
            this.roleId = roleId
        }

        /**
         * 设置服务器 id
         *
         * @param serverId 服务器 id
         */
        fun setServerId(serverId: String) = apply {
            this.serverId = serverId
        }

        /**
         * @return [PayDetailsParams] instance
         */
        fun build(): PayDetailsParams = PayDetailsParams(this)
    }
}
