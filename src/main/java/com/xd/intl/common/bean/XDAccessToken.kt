package com.xd.intl.common.bean

/** The XD account's access token, given by the union sign-in. */
data class XDAccessToken(val kid: String?, val macKey: String?)
