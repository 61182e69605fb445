/*
 * Runs an explicit TapTap sign-in as an RxJava Single. On subscription, authorize stores the
 * emitter and starts the TapTap login with the configured permission list. The SDK reports back
 * through the callback from generateTapLoginResultCallback. That callback turns the access token
 * into a TapUnionToken or an error, then calls releaseTapLogin to undo the registrations. In the
 * CN region, when the XDThirdLoginCN service reports its environment available, a client-login
 * callback is also registered so the web flow can hand off to a one-key sign-in, whose outcome
 * returns to the web flow through continueWebLogin.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent

import com.taptap.sdk.AccessToken
import com.taptap.sdk.AccountGlobalError
import com.taptap.sdk.LoginManager
import com.taptap.sdk.TapLoginHelper
import com.taptap.sdk.TapLoginHelper.TapLoginResultCallback
import com.taptap.sdk.TapPhoneLoginManager
import com.tds.common.isc.IscException
import com.tds.common.isc.IscServiceManager
import com.tds.common.utils.TapGameUtil
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.TapUnionToken
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.XDConfigManager

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.util.Arrays

class TapTapAuthImpl : AuthTask {
    /**
     * Emitter of the current subscription. It is set inside Single.create, so it stays null until
     * the Single is subscribed, and each new subscription overwrites it.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    /**
     * Clears the cached web-auth cookie only when both conditions hold: the region is CN and the
     * TapTap app is not installed.
     */
    private fun clearTapWebAuthCookie(context: Context?) {
        if (XDConfigManager.getInstance().isRegionTypeCN) {
            if (!TapGameUtil.isTapTapInstalled(context)) {
                TapOneKeySignInHelper.clearTapWebAuthCookie()
            }
        }
    }

    /**
     * Hands the one-key sign-in outcome back to TapTap's web login through phoneLoginCallback2. If
     * that callback is not registered, neither branch does anything beyond the debug log.
     */
    private fun continueWebLogin(
        token: String?,
        switchType: SwitchType?,
        extras: String?,
        permissions: Array<String>?
    ) {
        // Token, extras and permissions are written to the log only when EnvHelper reports log
        // debugging enabled.
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.i("onTokenResult: " + token + ", onLoginSwitch: " + switchType
                    + ", extras: " + extras + ", permissions: "
                    + Arrays.toString(permissions))
        }
        // An empty token counts the same as null and takes the switch or failure branch.
        if (!token.isNullOrEmpty()) {
            //获取到token，继续流程
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
                LoginLogger.getInstance()
                    .continueTapTapWebLoginPage("sso_success", extras)
                // Inside run this resolves to the callback's own continueWebLogin, not to this
                // method, because only a vararg parameter accepts the spread operator. A null
                // permissions array is passed as zero arguments.
                continueWebLogin(token, switchType?.type, *(permissions ?: arrayOf()))
            }
        } else {
            //没有获取到token，进行切换，也可能报错
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
                // The tracker label follows the switch type: Switch2Phone gives sso_phone,
                // Switch2Email gives sso_email, and any other type, including null, gives
                // sso_fail.
                LoginLogger.getInstance().continueTapTapWebLoginPage(
                    when (switchType) {
                        is SwitchType.Switch2Phone -> {
                            "sso_phone"
                        }

                        is SwitchType.Switch2Email -> {
                            "sso_email"
                        }

                        else -> {
                            "sso_fail"
                        }
                    }, extras
                )
                continueWebLogin(null, switchType?.type, *(permissions ?: arrayOf()))
            }
        }
    }

    /**
     * Joins the granted scopes with commas and skips the separator after the last index, so scopes
     * public_profile and user_friends give public_profile,user_friends. A null token, a null
     * scopeSet or an empty scopeSet all give an empty string.
     */
    private fun convertTapAccessToken(accessToken: AccessToken?): String {
        val permissionsList = StringBuilder()
        accessToken?.scopeSet?.takeIf { it.isNotEmpty() }?.run {
            forEachIndexed { index, permissionName ->
                permissionsList.append(permissionName)
                if (index != accessToken.scopeSet.size - 1) {
                    permissionsList.append(",")
                }
            }
        }
        return permissionsList.toString()
    }

    /**
     * Each of the three outcomes ends in releaseTapLogin, whether the result is emitted or
     * dropped, so the registrations from authorize are undone after any outcome.
     */
    private fun generateTapLoginResultCallback(): TapLoginResultCallback {
        return object : TapLoginResultCallback {
            override fun onLoginSuccess(tapAccessToken: AccessToken?) {
                // Once the subscriber has disposed, the result is dropped, and the attempt's
                // callbacks are released all the same.
                if (resultEmitter?.isDisposed == true) {
                    TDSLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
                    return
                }
                // When no emitter is set, the ?. call skips the signal, but releaseTapLogin below
                // still runs.
                resultEmitter?.onSuccess(
                    TapUnionToken(
                        LoginEntryType.TAP_TAP.type,
                        tapAccessToken?.kid,
                        tapAccessToken?.mac_key,
                        convertTapAccessToken(tapAccessToken)
                    )
                )
                releaseTapLogin()
            }

            override fun onLoginCancel() {
                if (resultEmitter?.isDisposed == true) {
                    TDSLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
                    return
                }
                resultEmitter?.onError(LoginException.CancelException())
                releaseTapLogin()
            }

            override fun onLoginError(throwable: AccountGlobalError?) {
                if (resultEmitter?.isDisposed == true) {
                    TDSLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
                    return
                }
                // A null SDK error is reported with the message unknown error; otherwise the
                // error's JSON form becomes the exception message.
                resultEmitter?.onError(
                    LoginException.ThirdPartyAuthException(
                        throwable?.toJsonString()
                            ?: "unknown error"
                    )
                )
                releaseTapLogin()
            }
        }
    }

    /**
     * Registers the web-failure hand-off only in the CN region, and only when the XDThirdLoginCN
     * service says its environment is available.
     */
    private fun registerAliAuthFallbackLoginCallback(activity: Activity) {
        if (!XDConfigManager.getInstance().isRegionTypeCN) return
        var isEnvAvailable = false
        // A failing ISC lookup or call is logged and leaves isEnvAvailable false, so no hand-off
        // is registered.
        try {
            isEnvAvailable = IscServiceManager.service("XDThirdLoginCN")
                .method("isEnvAvailable")
                .call() as Boolean
        } catch (e: IscException) {
            TDSLogger.w("get ali phone auth current process available error: $e")
        }
        if (isEnvAvailable) {
            //注册web登录失败后的回调
            TapPhoneLoginManager.getInstance().registerClientLoginCallback2 { permissions ->
                startAliAuthFallbackLogin(activity, permissions)
            }
        }
    }

    /**
     * Undoes the setup from authorize: the SDK result callback, the client-login callback and the
     * pre-approval flag.
     */
    private fun releaseTapLogin() {
        TapLoginHelper.unregisterLoginCallback()
        TapPhoneLoginManager.getInstance().removeClientLoginCallback()
        LoginManager.getInstance().isPreApproved = false
    }

    /**
     * Starts one-key sign-in through the XDThirdLoginCN ISC service. A cancel goes to the web
     * callback's cancelLogin; every other outcome goes through continueWebLogin.
     */
    private fun startAliAuthFallbackLogin(activity: Activity, permissions: Array<String>?) {
        try {
            IscServiceManager.service("XDThirdLoginCN").method("startAliOneKeySignIn")
                .call(
                    activity,
                    permissions,
                    object : IGetOneKeySignInTokenCallback {
                        override fun onLoginCancel() {
                            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.cancelLogin()
                        }

                        override fun onTokenResult(
                            token: String?,
                            extras: String?,
                            permissionsArray: Array<out String>?
                        ) {
                            // Forwards the permissions given to this method, not the callback's
                            // permissionsArray. With a null switchType, an empty token ends up
                            // labelled sso_fail.
                            continueWebLogin(token, null, extras, permissions)
                        }

                        override fun onLoginSwitch(switchType: SwitchType) {
                            continueWebLogin(null, switchType, null, null)
                        }

                    })

        } catch (e: IscException) {
            // If the service call fails, the web login still continues without a token. The error
            // text is passed as extras and logged under sso_fail.
            val errorMsg = "get ali phone auth token error: $e"
            TDSLogger.w(errorMsg)
            continueWebLogin(null, null, errorMsg, null)
        }
    }

    /**
     * Inside the lambda, the hand-off callback and the cookie clearing come before the result
     * callback is registered and the login is started. Without an attached activity, none of these
     * steps run.
     */
    override fun authorize(fragment: Fragment): Single<UnionToken> {
        return Single.create<UnionToken> { emitter ->
            resultEmitter = emitter
            //主动调用登录授权，预授权设置为 false
            LoginManager.getInstance().isPreApproved = false
            //进行taptap授权
            fragment.activity?.run {
                //注册阿里云回调结果
                registerAliAuthFallbackLoginCallback(this)
                //清空taptap登录缓存的cookie
                clearTapWebAuthCookie(this)
                //注册taptap登录的callback进行回调
                TapLoginHelper.registerLoginCallback(generateTapLoginResultCallback())
                //进行taptap登录
                TapLoginHelper.startTapLogin(
                    this,
                    *TapOneKeySignInHelper.getXDConfigTapPermissionList()
                )
            }
        }
    }

    /**
     * activity 回调
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //no op
    }

}
