package com.xd.intl.account.v2.domain.auth

import android.app.Activity

import com.xd.intl.account.callback.SignInConfirmListener
import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.v2.domain.model.LoginException

/** The answer to TapTapPreApproveImpl's confirm dialog: confirming starts the TapTap sign-in, declining ends it as a cancel. */
class AuthorizeSignInListener(
    private val authTask: TapTapPreApproveImpl,
    private val activity: Activity
) : SignInConfirmListener {
    override fun onConfirm() {
        authTask.startTapLogin(activity, TapOneKeySignInHelper.getXDConfigTapPermissionList())
    }

    override fun onCancel() {
        authTask.resultEmitter?.tryOnError(LoginException.CancelException())
        authTask.releaseTapLogin()
    }
}
