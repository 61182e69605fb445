package com.xd.intl.payment.exceptions

/** A billing step that the store answered with a code other than OK. */
class PayFlowException(val resultCode: Int, message: String?) : Exception(message)
