/*
 * Runs the one-key phone sign-in flow: login checks the context and whether AliPhoneAuthApiHelper
 * reports the environment usable, shows a loading toast, then configures the auth page and
 * requests a token. Token results come back through the listener to handleTokenSuccessResult or
 * handleTokenFailedResult, and clicks on custom controls go to
 * handleAliPhoneAuthUIControlClickEvent; each path either calls the supplied callback or only
 * logs. The helper is a shared singleton, so the permissions given here configure its page, and
 * the selected ones are read back from it when the token arrives.
 */
package com.xd.third.logincn.impl

import android.app.Activity
import android.content.Context
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.widget.TDSToastManager
import com.xd.third.logincn.util.AliPhoneAuthApiHelper
import org.json.JSONException
import org.json.JSONObject

internal class AliOneKeySignInImpl(
    private val context: Context?,
    private val permissions: Array<String>?,
    private val callback: IGetOneKeySignInTokenCallback
) {
    private fun handleAliPhoneAuthUIControlClickEvent(code: String?, jsonStr: String?) {
        var paramsJson: JSONObject? = JSONObject()
        // A null or empty string keeps the empty JSONObject; malformed JSON is only logged, never
        // thrown.
        if (jsonStr != null) {
            try {
                if (jsonStr.isNotEmpty()) {
                    paramsJson = JSONObject(jsonStr)
                }
            } catch (e: JSONException) {
                TDSLogger.w("authUIControlClick jsonStr : $jsonStr, e: $e")
            }
        }
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("handleAliPhoneAuthUIControlClickEvent --- $code")
        }
        // The custom_* ids map the page's own controls to a switch to phone, a switch to email, or
        // a cancel; 700001 is only logged and every other code is ignored.
        when (code) {
            "700001" -> {
                // user切换帐号
                TDSLogger.i("code user switch")
            }
            "custom_iv_phone_switch" -> {
                // 点击-我尝试手机号登录
                callback.onLoginSwitch(SwitchType.Switch2Phone())
            }
            "custom_tv_email_switch" -> {
                // 点击-我尝试用邮箱登录
                callback.onLoginSwitch(SwitchType.Switch2Email())
            }
            "custom_iv_close" -> {
                // 返回
                callback.onLoginCancel()
            }
            "700002" -> {
            }
            "700003" -> {
            }
            else -> {
            }
        }
    }

    private fun handleTokenFailedResult(result: String?) {
        TDSToastManager.instance().dismiss()
        TDSLogger.i("getLoginToken failed: $result")
        AliPhoneAuthApiHelper.getInstance().hideLoginLoading()
        try {
            // Code 700000 becomes a cancel and any other code an error with extras parsed from the
            // raw result; quitOneKeyLoginPage runs only when the JSON parses, because a parse
            // exception jumps straight to the catch.
            if ("700000" == TokenRet.fromJson(result).code) {
                callback.onLoginCancel()
            } else {
                callback.onTokenResult(null, AliPhoneAuthApiHelper.parseErrorTokenRetExtras(result))
            }
            AliPhoneAuthApiHelper.getInstance().quitOneKeyLoginPage()
        } catch (e: Exception) {
            TDSLogger.e("getLoginToken onTokenFailed parse TokenRet error: " + e.message)
            callback.onTokenResult(null, AliPhoneAuthApiHelper.parseErrorTokenRetExtras(result))
        }
    }

    private fun handleTokenSuccessResult(result: String?) {
        TDSToastManager.instance().dismiss()
        TDSLogger.i("getLoginToken success: $result")
        try {
            val tokenRet = TokenRet.fromJson(result)
            // 600001 only logs and records the page start without touching the callback; 600000
            // delivers the token with the permissions selected on the page, then closes the page;
            // other codes are ignored.
            when (tokenRet.code) {
                "600001" -> {
                    TDSLogger.i("open login auth page success")
                    LoginLogger.getInstance().oneKeyLoginPage("start")
                }
                "600000" -> {
                    TDSLogger.i("get token success")
                    callback.onTokenResult(
                        tokenRet.token, null, AliPhoneAuthApiHelper.getInstance()
                            .selectedPermissionsArray
                    )
                    AliPhoneAuthApiHelper.getInstance().quitOneKeyLoginPage()
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            TDSLogger.e("getLoginToken parse TokenRet error: " + e.message)
            callback.onTokenResult(null, AliPhoneAuthApiHelper.parseErrorTokenRetExtras(result))
        }
    }

    private fun openOneKeySignInPage(context: Context?) {
        val aliHelper = AliPhoneAuthApiHelper.getInstance()
        // The page UI and its click handler are set on the helper before the token request is
        // made.
        aliHelper.configLoginPageUI(
            context, permissions
        ) { code: String?, _: Context?, jsonStr: String? ->
            handleAliPhoneAuthUIControlClickEvent(code, jsonStr)
        }
        aliHelper.getLoginToken(context, object : TokenResultListener {
            override fun onTokenFailed(result: String?) {
                handleTokenFailedResult(result)
            }

            override fun onTokenSuccess(result: String?) {
                handleTokenSuccessResult(result)
            }
        })
    }

    fun login() {
        TDSLogger.i("[AuthorizationLogger] One Key Sign In")
        if (context == null) {
            TDSLogger.e("context is null.")
            // A null context fails at once with a plain message instead of the helper's error
            // extras.
            callback.onTokenResult(null, "context is null.")
            return
        }
        if (AliPhoneAuthApiHelper.getInstance().isEnvAvailable) {
            // The loading toast gets an Activity only when context is one, otherwise null; either
            // token handler dismisses it.
            TDSToastManager.instance().showLoading(if (context is Activity) context else null)
            openOneKeySignInPage(context)
        } else {
            TDSLogger.e("One Key Sign In is unavailable.")
            callback.onTokenResult(null, AliPhoneAuthApiHelper.getInstance().envDisableExtras)
        }
    }
}
