/*
 * Runs the CN silent (pre-approved) TapTap sign-in as an RxJava Single. On subscription, authorize
 * stores the emitter; in the CN region it also sets pre-approval and clears the web-auth cookie.
 * It then either registers the one-key hand-off and starts TapTap login, or shows a confirmation
 * dialog and returns without starting login. Outside CN it starts TapTap login directly. One-key
 * results flow through getAliPhoneAuthToken into continueWebLogin, which opens a confirmation
 * activity instead of continuing the web flow when there is neither a token nor a switch type.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Activity
import android.app.Fragment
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
import com.xd.intl.account.ui.TapTapSignInConfirmActivity
import com.xd.intl.account.ui.TapTapSignInConfirmDialogFragment
import com.xd.intl.account.utils.TapOneKeySignInHelper
import com.xd.intl.account.utils.TapSignInConfirmManager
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

/**
 * 静默登录实现
 * ali 及 taptap 都有可能触发的静默登录
 */
class TapTapPreApproveImpl : AuthTask {
    /**
     * Public and overwritten by each subscription. The result callbacks read it when the SDK
     * reports back, and they skip signalling while it is null.
     */
    var resultEmitter: SingleEmitter<UnionToken>? = null
    /**
     * Takes the activity so that a missing token with no switch type can open the confirmation
     * screen.
     */
    private fun continueWebLogin(
        activity: Activity,
        token: String?,
        switchType: SwitchType?,
        extras: String?,
        permissions: Array<String>?
    ) {
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.i("onTokenResult: " + token + ", onLoginSwitch: " + switchType
                    + ", extras: " + extras + ", permissions: "
                    + Arrays.toString(permissions))
        }
        // An empty token counts as missing. A present token goes to the callback's own vararg
        // continueWebLogin inside run, not to this method.
        if (!token.isNullOrEmpty()) {
            //获取到token，继续流程
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
                LoginLogger.getInstance()
                    .continueTapTapWebLoginPage("sso_success", extras)
                continueWebLogin(token, switchType?.type, *(permissions ?: arrayOf()))
            }
        } else {
            //Tap中心配置的切换方式为空,先执行二次确认
            if (switchType == null) {
                // This branch is reached from an empty one-key token or a failed ISC call, because
                // both pass a null switchType. The listener receives the extras, and the return
                // below skips phoneLoginCallback2 entirely.
                TapSignInConfirmManager.getInstance().registerSignInConfirmListener(ContinueSignInListener(extras))
                activity.startActivity(
                    Intent(
                        activity,
                        TapTapSignInConfirmActivity::class.java
                    )
                )
                return
            }
            //没有获取到token，进行切换，也可能报错
            TapPhoneLoginManager.getInstance().phoneLoginCallback2?.run {
                // switchType is non-null here, so the sso_fail label covers only types other than
                // Switch2Phone and Switch2Email.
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
                // After the early return the compiler smart-casts switchType, so .type needs no
                // null check.
                continueWebLogin(null, switchType.type, *(permissions ?: arrayOf()))
            }
        }
    }

    /**
     * Comma-joins the granted scopes and skips the separator after the last index, so scopes a, b
     * and c give a,b,c. Null or empty scopes give an empty string.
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
     * Every outcome calls releaseTapLogin, whether the result is emitted or dropped because the
     * subscriber has disposed. A null emitter only skips the signal.
     */
    private fun generateTapLoginResultCallback(): TapLoginResultCallback {
        return object : TapLoginResultCallback {
            override fun onLoginSuccess(tapAccessToken: AccessToken?) {
                // After disposal the result is dropped, and the attempt is released all the same.
                if (resultEmitter?.isDisposed == true) {
                    TDSLogger.w("OtpLogin emitter is disposed")
                    releaseTapLogin()
                    return
                }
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
                // A null SDK error becomes the message unknown error; otherwise its JSON form is
                // the message.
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
     * Starts one-key sign-in through the XDThirdLoginCN ISC service and feeds its results into
     * continueWebLogin with the same activity. A cancel goes straight to the web callback's
     * cancelLogin.
     */
    private fun getAliPhoneAuthToken(activity: Activity, permissions: Array<String>?) {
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
                            // Forwards this method's permissions, not the callback's
                            // permissionsArray. Because switchType is null, an empty token leads
                            // to the confirmation activity.
                            continueWebLogin(activity,token, null, extras, permissions)
                        }

                        override fun onLoginSwitch(switchType: SwitchType) {
                            continueWebLogin(activity, null, switchType, null, null)
                        }

                    })

        } catch (e: IscException) {
            val errorMsg = "get ali phone auth token error: $e"
            TDSLogger.w(errorMsg)
            // A failed service call continues without a token, with the error text as extras, and
            // so also lands in the confirmation-activity branch.
            continueWebLogin(activity, null, null, errorMsg, null)
        }
    }

    /**
     * Returns false when the ISC call throws IscException, so an unreachable service counts as
     * unavailable.
     */
    private fun isAliPhoneAuthEnvAvailable(): Boolean {
        var isEnvAvailable = false
        try {
            isEnvAvailable = IscServiceManager.service("XDThirdLoginCN")
                .method("isEnvAvailable")
                .call() as Boolean
        } catch (e: IscException) {
            TDSLogger.w("get ali phone auth current process available error: $e")
        }
        return isEnvAvailable
    }

    /**
     * Clears the SDK result callback, the client-login callback and the pre-approval flag that
     * authorize may have set.
     */
    fun releaseTapLogin() {
        TapLoginHelper.unregisterLoginCallback()
        TapPhoneLoginManager.getInstance().removeClientLoginCallback()
        LoginManager.getInstance().isPreApproved = false
    }

    /**
     * Registers the result callback before starting the login, so the SDK reports the outcome
     * through it.
     */
    fun startTapLogin(activity: Activity, permissionArray: Array<String>) {
        TapLoginHelper.registerLoginCallback(generateTapLoginResultCallback())
        TapLoginHelper.startTapLogin(
            activity,
            *permissionArray
        )
    }

    /**
     * Pre-approval and cookie clearing happen only in CN. Outside CN the flow goes straight to
     * startTapLogin and leaves pre-approval untouched.
     */
    override fun authorize(fragment: Fragment): Single<UnionToken> {
        return Single.create<UnionToken> { emitter ->
            resultEmitter = emitter
            // Without an attached activity, the lambda does nothing further.
            fragment.activity?.let { activity ->
                //cn的通道走静默登录流程
                //先判断是否是CN，如果是再走静默登录
                if (XDConfigManager.getInstance().isRegionTypeCN) {
                    //静默登录
                    //预授权为 true
                    LoginManager.getInstance().isPreApproved = true
                    //清空taptap登录缓存的cookie
                    TapOneKeySignInHelper.clearTapWebAuthCookie()
                    //国内版本
                    if (!TapGameUtil.isTapTapInstalled(activity) && isAliPhoneAuthEnvAvailable()) {
                        //taptap未安装且阿里云环境可用，使用阿里云进行后续流程，其他情况下走taptap
                        if (isAliPhoneAuthEnvAvailable()) {
                            //注册web登录失败后的回调
                            TapPhoneLoginManager.getInstance().registerClientLoginCallback2 { permissions ->
                                getAliPhoneAuthToken(activity, permissions)
                            }
                        }
                    } else {
                        // 使用 SDK 的 Tap 登录流程，弹窗确认
                        TapTapSignInConfirmDialogFragment.newInstance(AuthorizeSignInListener(this@TapTapPreApproveImpl, activity)).let {
                            // The dialog is shown only if not already added, through the
                            // activity's platform fragment manager under a fixed tag.
                            if (!it.isAdded) {
                                val frgManager = activity.fragmentManager
                                it.show(frgManager, "TapTapSignInConfirmDialogFragment")
                            }
                        }
                        // Leaves the create lambda, so TapTap login is not started here. The
                        // dialog's AuthorizeSignInListener holds this instance and the activity.
                        return@create
                    }
                }
                // Reached outside CN. In CN it is reached only when TapTap is not installed and
                // the one-key environment is available, after the hand-off callback has been
                // registered.
                startTapLogin(
                    activity, TapOneKeySignInHelper.getXDConfigTapPermissionList()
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
