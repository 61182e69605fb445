package com.xd.intl.account.v2.domain.model

/** Where to send a one-time code: the sign-in type (phone or e-mail) and the account. */
data class OtpReqParam(val type: Int, val account: String, val areaCode: String? = null)
