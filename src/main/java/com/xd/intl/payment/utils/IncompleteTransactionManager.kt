/*
 * Stores each pending ConsumePurchaseParams as JSON in a private preferences file keyed by product
 * id, through one shared instance.
 */
package com.xd.intl.payment.utils

import android.content.Context
import com.google.gson.Gson
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.payment.models.ConsumePurchaseParams

/**
 * Keeps verified purchases by product id, across launches, until they are consumed at the store.
 */
class IncompleteTransactionManager private constructor() {
    private val gson = Gson()
    private val prefs
        get() = LifeUtil.getApp().getSharedPreferences("xd_payment_incomplete_transactions", Context.MODE_PRIVATE)

    fun addTransaction(params: ConsumePurchaseParams) {
        // A null product id stores nothing, and a second purchase of the same product overwrites
        // the first.
        prefs.edit().putString(params.productId ?: return, gson.toJson(params)).apply()
    }

    /**
     * Parses every stored entry back into params; an empty file gives an empty list.
     */
    fun getTransactions(): List<ConsumePurchaseParams> =
        prefs.all.values.map { gson.fromJson(it as String, ConsumePurchaseParams::class.java) }

    fun removeTransaction(productId: String?) {
        prefs.edit().remove(productId ?: return).apply()
    }

    companion object {
        private val INSTANCE = IncompleteTransactionManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
