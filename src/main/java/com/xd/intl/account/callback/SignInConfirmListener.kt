package com.xd.intl.account.callback

/** The user's answer to "go on signing in with TapTap?". */
interface SignInConfirmListener {
    fun onConfirm()

    fun onCancel()
}
