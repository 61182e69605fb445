package com.xd.intl.account.v2.domain.auth

import com.taptap.sdk.TapPhoneLoginManager
import com.xd.intl.account.callback.SignInConfirmListener
import com.xd.intl.common.tracker.aliyun.LoginLogger

/**
 * The answer to the confirm screen shown when the phone sign-in gave neither a token nor another
 * way: confirming goes on with TapTap's web sign-in, declining cancels it.
 */
class ContinueSignInListener(private val extras: String?) : SignInConfirmListener {
    override fun onConfirm() {
        TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
            LoginLogger.getInstance().continueTapTapWebLoginPage("sso_fail", extras)
            continueWebLogin(null, null)
        }
    }

    override fun onCancel() {
        TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
            LoginLogger.getInstance().continueTapTapWebLoginPage("sso_cancel", extras)
            cancelLogin()
        }
    }
}
