/*
 * Lists the analytics events of the one-time code screen: its page view, clicks on the send-code
 * or login button, and captcha views and passes by scene.
 */
package com.xd.intl.account.v2.ui.otp

/** What the one-time code screen reports for analytics. */
sealed class OtpLogEvent {
    enum class ButtonType(val type: String) {
        SEND_CODE("send_code"),
        LOGIN("login")
    }

    data object PageView : OtpLogEvent()
    data class ButtonClick(val buttonType: ButtonType) : OtpLogEvent()
    data class CaptchaPageView(val scene: String) : OtpLogEvent()
    data class CaptchaSuccess(val scene: String) : OtpLogEvent()
}
