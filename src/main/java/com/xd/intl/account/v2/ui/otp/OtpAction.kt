package com.xd.intl.account.v2.ui.otp

import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken

/** What the one-time code screen asks OtpViewModel to do; sig is the captcha's answer, if any. */
sealed class OtpAction {
    data class SendCode(val otpReqParam: OtpReqParam, val sig: String? = null) : OtpAction()
    data class SendCode4Unbind(val otpReqParam: OtpReqParam, val sig: String? = null) : OtpAction()
    data class LogIn(val unionToken: UnionToken) : OtpAction()
    data class Bind(val unionToken: UnionToken) : OtpAction()
    data class Unbind(val unbindTypeBean: UnbindTypeBean) : OtpAction()
}
