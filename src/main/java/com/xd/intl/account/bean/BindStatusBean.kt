package com.xd.intl.account.bean

/** A bind or unbind answer: the sign-in type and whether it is now bound (1) or not (0). */
data class BindStatusBean(val type: Int, val status: Int)
