package com.xd.intl.payment.wallet

/**
 * 支付结果：code 0 success, 1 canceled; any other code is a failure: the billing service's
 * response code, the XD API's code, or 9999 for input the SDK can't use.
 */
data class XDGPaymentResult(val code: Int, val message: String?) {
    companion object {
        const val SUCCESS = 0
        const val CANCEL = 1
        const val PARAM_ERROR = 9999
    }
}
