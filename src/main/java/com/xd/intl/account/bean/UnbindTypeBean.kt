package com.xd.intl.account.bean

/** The sign-in type to unbind, with the one-time code sent for it where the type needs one. */
data class UnbindTypeBean(val type: Int, val code: String? = null)
