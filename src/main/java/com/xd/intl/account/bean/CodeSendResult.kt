package com.xd.intl.account.bean

/** A sent one-time code: the seconds to wait before another can be asked for. */
data class CodeSendResult(val interval: Int)
