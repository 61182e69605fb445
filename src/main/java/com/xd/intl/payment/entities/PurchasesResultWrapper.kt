package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** The purchases the store holds, with its answer. */
class PurchasesResultWrapper(val billingResult: BillingResult, val purchasesList: List<Purchase>)
