package com.xd.example

import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.xd.intl.account.R
import com.xd.intl.account.XDGAccount
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.auth.TapTapAuthImpl
import com.xd.intl.account.v2.domain.auth.TapTapPreApproveImpl
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.TapUnionToken
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.entity.RoleInfo
import com.xd.intl.account.v2.ui.AuthFragment
import com.xd.intl.account.v2.ui.otp.OtpAction
import com.xd.intl.account.v2.ui.otp.OtpViewModel
import com.xd.intl.account.v2.ui.otp.OtpViewState
import com.xd.intl.account.v2.ui.otp.PhoneOtpType
import com.xd.intl.account.v2.ui.userdashboard.UserDashboardActivity
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.utils.XDConfigManager
import com.xd.stub.AccountRoutes
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs in through AuthFragment with the task, as the game's sign-in button does; answerPage plays the user. */
fun GameActivity.signIn(task: AuthTask, answerPage: () -> Unit = {}): String {
    var answer: String? = null
    fragmentManager.beginTransaction().add(AuthFragment.newInstance(task, object : AuthFragment.AuthCallback {
        override fun onAuthSuccess(unionToken: UnionToken) {
            answer = "type=${unionToken.type} scopes=${(unionToken as? TapUnionToken)?.scopes}"
        }

        override fun onAuthError(exception: LoginException) {
            answer = exception.javaClass.simpleName
        }
    }), AuthFragment.TAG).commit()
    settle(300)
    answerPage()
    settle { answer != null }
    return answer ?: "no answer"
}

/** Account: TapTap sign-in, the pre-approved sign-in in China, one-time codes and the user dashboard. */
fun GameActivity.playAccount() {
    print("TapTap sign-in", signIn(TapTapAuthImpl()))

    // The same sign-in for a game of the China region. With the TapTap app on the phone, the
    // player confirms the sign-in in the SDK's dialog.
    XDConfigManager.getInstance().isRegionTypeCN = true
    shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
    print("pre-approved sign-in, confirmed", signIn(TapTapPreApproveImpl()) {
        fragmentManager.findFragmentByTag("TapTapSignInConfirmDialogFragment")?.view
            ?.findViewById<View>(R.id.btn_confirm)?.performClick()
    })
    // Without it, TapTap's web sign-in hands over to the one-key phone sign-in.
    shadowOf(packageManager).deletePackage("com.taptap")
    print("pre-approved sign-in, by phone", signIn(TapTapPreApproveImpl()) { PhoneNumberAuthHelper.confirm("13800000000") })
    XDConfigManager.getInstance().isRegionTypeCN = false

    val otp = OtpViewModel(PhoneOtpType.Login)
    otp.viewStateSubject.filter { it !is OtpViewState.Loading }.subscribe { print("one-time code", it) }
    val phone = "13900000000"
    // The view model takes one action a second: the player takes longer than that to type.
    otp.onAction(OtpAction.SendCode(OtpReqParam(LoginEntryType.PHONE.type, phone, "86")))
    settle(1500)
    otp.onAction(OtpAction.LogIn(UnionToken(LoginEntryType.PHONE.type, phone, "000000x")))
    settle(1500)
    // The player types the code from the text message.
    otp.onAction(OtpAction.LogIn(UnionToken(LoginEntryType.PHONE.type, phone, AccountRoutes.lastCode(phone))))
    settle(500)

    XDGAccount.openUserDashboard(this, RoleInfo("10086", "Knight", "s1"))
    val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java, shadowOf(this).nextStartedActivity).setup()
    val webView = dashboard.get().findViewById<WebView>(R.id.web_view)
    settle { shadowOf(webView).lastLoadedUrl != null }
    print("user dashboard page", shadowOf(webView).lastLoadedUrl)
    dashboard.destroy()
}
