/*
 * Sends sign-in analytics to the Aliyun log service under the login topic, through one instance
 * from getInstance. Each public method names a fixed event and builds its fields from its
 * arguments, so the phone and email flows share one shape: send success and failure, then verify
 * success and failure, each with a times count, with failures adding a reason. Captcha events
 * carry the scene. Null arguments are sent as null values.
 */
package com.xd.intl.common.tracker.aliyun

import com.xd.aliyun.log.AliyunLogService

/** Sends each sign-in event, its name and fields, to the Aliyun log service. */
class LoginLogger private constructor() {
    private fun log(event: String, vararg fields: Pair<String, Any?>) {
        // Builds the field map in argument order; a repeated key would keep the last value, and
        // events without fields send an empty map.
        AliyunLogService.send(TOPIC, event, mapOf(*fields))
    }

    fun smsLoginPage(phone: String?, areaCode: String?) = log("sms_login_page", "phone" to phone, "area_code" to areaCode)
    fun emailLoginPage() = log("email_login_page")
    fun phoneBtnClick(buttonType: String?) = log("phone_btn_click", "button_type" to buttonType)
    fun emailBtnClick(buttonType: String?) = log("email_btn_click", "button_type" to buttonType)
    fun mobileOtpSendSuccess(times: Int) = log("mobile_otp_send_success", "times" to times)
    fun emailOtpSendSuccess(times: Int) = log("email_otp_send_success", "times" to times)
    fun mobileOtpSendFailed(times: Int, reason: String?) = log("mobile_otp_send_failed", "times" to times, "reason" to reason)
    fun emailOtpSendFailed(times: Int, reason: String?) = log("email_otp_send_failed", "times" to times, "reason" to reason)
    fun mobileOtpVerifySuccess(times: Int) = log("mobile_otp_verify_success", "times" to times)
    fun emailOtpVerifySuccess(times: Int) = log("email_otp_verify_success", "times" to times)
    fun mobileOtpVerifyFailed(times: Int, reason: String?) = log("mobile_otp_verify_failed", "times" to times, "reason" to reason)
    fun emailOtpVerifyFailed(times: Int, reason: String?) = log("email_otp_verify_failed", "times" to times, "reason" to reason)
    fun captchaPage(scene: String?, times: Int) = log("captcha_page", "scene" to scene, "times" to times)
    fun captchaSuccess(scene: String?, times: Int) = log("captcha_success", "scene" to scene, "times" to times)
    fun continueTapTapWebLoginPage(result: String?, extras: String?) =
        log("continue_taptap_web_login_page", "result" to result, "extras" to extras)
    fun oneKeyLoginPage(step: String?) = log("one_key_login_page", "step" to step)

    companion object {
        private const val TOPIC = "login"
        private val INSTANCE = LoginLogger()

        @JvmStatic
        fun getInstance(): LoginLogger = INSTANCE
    }
}
