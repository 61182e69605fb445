// Stand-in for Alibaba's phone number sign-in SDK (gateway auth): a plain page state; a test's own call answers.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.content.Intent
import android.util.Log
import com.mobile.auth.gatewayauth.model.TokenRet

interface TokenResultListener {
    fun onTokenSuccess(result: String?)

    fun onTokenFailed(result: String?)
}

fun interface AuthUIControlClickListener {
    fun onClick(code: String?, context: Context?, jsonString: String?)
}

/** The page's privacy links (name to url); a tapped link starts [protocolAction] with "name" and "url". */
class AuthUIConfig(val protocolAction: String, vararg val privacy: Pair<String, String>)

class PhoneNumberAuthHelper private constructor() {
    private var authListener: TokenResultListener? = null
    private var clickListener: AuthUIControlClickListener? = null
    private var uiConfig: AuthUIConfig? = null
    /** The context the page is open over; null while no page is open. */
    private var page: Context? = null

    /** Whether the device can sign in with its number: the setting [ENV_SETTING], "unavailable" says no. */
    fun checkEnvAvailable(): Boolean = System.getProperty(ENV_SETTING) != "unavailable"

    fun setAuthListener(listener: TokenResultListener?) {
        authListener = listener
    }

    fun setUIClickListener(listener: AuthUIControlClickListener?) {
        clickListener = listener
    }

    fun setAuthUIConfig(config: AuthUIConfig?) {
        uiConfig = config
    }

    /** Opens the page over the context and answers 600001. */
    fun getLoginToken(context: Context?) {
        page = context
        Log.i(TAG, "page opened with ${uiConfig?.privacy?.toList()}")
        authListener?.onTokenSuccess(TokenRet(CODE_PAGE_OPENED, "auth page opened").toJsonString())
    }

    fun hideLoginLoading() {
        Log.i(TAG, "login loading hidden")
    }

    fun quitLoginPage() {
        page = null
    }

    companion object {
        const val ENV_SETTING = "gatewayauth.env"
        const val CODE_SUCCESS = "600000"
        const val CODE_PAGE_OPENED = "600001"
        const val CODE_USER_CANCEL = "700000"
        private const val TAG = "GatewayAuth"
        private val INSTANCE = PhoneNumberAuthHelper()

        @JvmStatic
        fun getInstance(context: Context?): PhoneNumberAuthHelper = INSTANCE

        private fun openedPage(): Context = INSTANCE.page ?: throw IllegalStateException("no sign-in page is open")

        /** The user signs in with [phoneNumber]: 600000 with a token made from it. */
        fun confirm(phoneNumber: String) {
            openedPage()
            INSTANCE.authListener?.onTokenSuccess(TokenRet(CODE_SUCCESS, "token got", "gw-token-$phoneNumber").toJsonString())
        }

        /** The user backs out of the page: 700000. */
        fun cancel() {
            openedPage()
            INSTANCE.authListener?.onTokenFailed(TokenRet(CODE_USER_CANCEL, "user canceled").toJsonString())
        }

        /** The user taps the page's control [code]. */
        fun clickControl(code: String, jsonString: String? = null) {
            INSTANCE.clickListener?.onClick(code, openedPage(), jsonString)
        }

        /** The user taps the page's privacy link [index]. */
        fun clickProtocol(index: Int) {
            val context = openedPage()
            val config = INSTANCE.uiConfig ?: throw IllegalStateException("no page config")
            val (name, url) = config.privacy[index]
            context.startActivity(Intent(config.protocolAction).setPackage(context.packageName)
                .putExtra("name", name).putExtra("url", url))
        }
    }
}
