package com.xd.third.logincn.util

import android.content.Context
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.Res
import org.json.JSONObject

/**
 * Drives the one-key sign-in page of the phone number sign-in SDK: its environment, its look and
 * links, its token, and the extras that tell why no token came.
 */
class AliPhoneAuthApiHelper private constructor() {
    private val authHelper: PhoneNumberAuthHelper
        get() = PhoneNumberAuthHelper.getInstance(LifeUtil.getApp())

    /** The permissions shown on the page, all selected, reported with the token. */
    var selectedPermissionsArray: Array<String>? = null
        private set

    val isEnvAvailable: Boolean
        get() = authHelper.checkEnvAvailable()

    val envDisableExtras: String
        get() = extras(null, "one key sign in environment unavailable")

    /**
     * The page's protocol links open CustomProtocolWebActivity with the extras "url" and "name".
     * Its controls reach the listener; the custom ones (close, switch) end the page first.
     */
    fun configLoginPageUI(context: Context?, permissions: Array<String>?, listener: AuthUIControlClickListener) {
        selectedPermissionsArray = permissions
        authHelper.setUIClickListener { code, ctx, jsonString ->
            if (code?.startsWith("custom_") == true) quitOneKeyLoginPage()
            listener.onClick(code, ctx, jsonString)
        }
        authHelper.setAuthUIConfig(
            AuthUIConfig(
                PROTOCOL_ACTION,
                privacyLink(context, "xd_third_user_agreement", "user"),
                privacyLink(context, "xd_third_privacy_policy", "privacy")
            )
        )
    }

    private fun privacyLink(context: Context?, nameRes: String, path: String) =
        Res.getStringValue(context, nameRes) to HostManager.getReplacedHost("${HostManager.API_BASE_URL}/agreement/$path")

    fun getLoginToken(context: Context?, listener: TokenResultListener) {
        authHelper.setAuthListener(listener)
        authHelper.getLoginToken(context)
    }

    fun hideLoginLoading() {
        authHelper.hideLoginLoading()
    }

    fun quitOneKeyLoginPage() {
        authHelper.quitLoginPage()
    }

    companion object {
        const val PROTOCOL_ACTION = "com.xd.third.logincn.action.PROTOCOL_WEB"
        private val INSTANCE = AliPhoneAuthApiHelper()

        @JvmStatic
        fun getInstance(): AliPhoneAuthApiHelper = INSTANCE

        /** The code and message of a failed result, or the raw result when it can't be read. */
        @JvmStatic
        fun parseErrorTokenRetExtras(result: String?): String = try {
            TokenRet.fromJson(result).let { extras(it.code, it.msg) }
        } catch (e: Exception) {
            extras(null, result)
        }

        private fun extras(code: String?, msg: String?): String =
            JSONObject().put("code", code).put("msg", msg).toString()
    }
}
