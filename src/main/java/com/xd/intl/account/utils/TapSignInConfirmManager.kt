package com.xd.intl.account.utils

import com.xd.intl.account.callback.SignInConfirmListener

/** Hands the answer of the TapTap sign-in confirm screen to the listener registered before it opened. */
class TapSignInConfirmManager private constructor() {
    private var listener: SignInConfirmListener? = null

    fun registerSignInConfirmListener(listener: SignInConfirmListener) {
        this.listener = listener
    }

    /** The listener gets the first answer only. */
    fun notifySignInConfirm(confirmed: Boolean) {
        val listener = listener ?: return
        this.listener = null
        if (confirmed) listener.onConfirm() else listener.onCancel()
    }

    companion object {
        private val INSTANCE = TapSignInConfirmManager()

        @JvmStatic
        fun getInstance(): TapSignInConfirmManager = INSTANCE
    }
}
