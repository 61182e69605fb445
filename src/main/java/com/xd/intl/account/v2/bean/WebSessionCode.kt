package com.xd.intl.account.v2.bean

/** A one-time code that lets a web page take over the signed-in session. */
data class WebSessionCode(val code: String?)
