package com.xd.intl.payment.api

/**
 * 内购初始化参数
 */
class PaymentParams private constructor(
    val gameOrderId: String?,
    val productId: String?,
    val roleId: String?,
    val serverId: String?,
    val ext: String?
) {
    companion object {
        /**
         * @return [Builder] new instance
         */
        @JvmStatic
        fun newBuilder() = Builder()
    }

    /**
     * [PaymentParams] Builder
     */
    class Builder {

        /**
         * Unset fields stay null in the built PaymentParams. Unlike PayDetailsParams, this class
         * is not Serializable.
         */
        internal var gameOrderId: String? = null
        internal var productId: String? = null
        internal var ext: String? = null
        internal var roleId: String? = null
        internal var serverId: String? = null

        /**
         * 设置游戏订单 id
         *
         * @param orderId 游戏订单 id
         */
        fun setGameOrderId(orderId: String) = apply {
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
         * 设置扩展参数
         *
         * @param ext 扩展参数
         */
        fun setExt(ext: String?) = apply {
            // Unlike the other setters, this one accepts null, so ext can be cleared after being
            // set.
            this.ext = ext
        }

        /**
         * 获取 [PaymentParams] instance
         */
        fun build(): PaymentParams {
            // The arguments must follow the constructor order exactly. All five are String?, so
            // swapping roleId and serverId, say, would still compile.
            return PaymentParams(
                gameOrderId,
                productId,
                roleId,
                serverId,
                ext
            )
        }
    }
}
