/*
 * Lists the states the one-time code screen renders: a loading switch, the resend countdown after
 * a code is sent, account or code error text, a risk check for a scene, an email conflict carrying
 * its NetworkError, and the sign-in or bind outcome.
 */
package com.xd.intl.account.v2.ui.otp

import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.net.NetworkError

/** What the one-time code screen shows. */
sealed class OtpViewState {
    data class Loading(val isLoading: Boolean) : OtpViewState()
    data class ShowCountDownTimer(val data: CodeSendResult) : OtpViewState()
    data class ShowAccountErrorTips(val msg: String) : OtpViewState()
    data class ShowCodeErrorTips(val msg: String) : OtpViewState()
    data class ShowRiskView(val scene: String) : OtpViewState()
    data class EmailConflictError(val networkError: NetworkError) : OtpViewState()
    data class UnionLoginSuccess(val data: XDAccessToken) : OtpViewState()
    data class BindProcessResult(val data: BindStatusBean) : OtpViewState()
}
