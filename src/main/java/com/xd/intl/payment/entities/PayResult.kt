package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult

/** Whether the purchase screen was launched. */
class PayResult(val billingResult: BillingResult)
