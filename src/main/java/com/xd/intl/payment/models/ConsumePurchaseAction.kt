package com.xd.intl.payment.models

/** One queued acknowledge/consume of a purchase, to run after [delay] seconds. */
class ConsumePurchaseAction(val params: ConsumePurchaseParams?, val delay: Int)
