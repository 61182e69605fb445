package com.xd.example

import android.view.View
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.tds.common.isc.IscServiceManager
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import com.xd.third.logincn.R
import com.xd.third.logincn.XDThirdLoginCNService
import com.xd.third.logincn.ui.CustomProtocolWebActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * China's one-key phone sign-in, called by name as TapTap sign-in's fallback calls it (through
 * TapTapAuthImpl once the account package is in); the stand-in's page is answered as a user would.
 */
fun GameActivity.playThirdLoginCN() {
    // XDGSDK's init registers the service; until it is here, the game does.
    IscServiceManager.register("XDThirdLoginCN", XDThirdLoginCNService())
    val service = IscServiceManager.service("XDThirdLoginCN")
    print("one-key sign-in available", service.method("isEnvAvailable").call())
    var answer: String? = null
    service.method("startAliOneKeySignIn").call(this, arrayOf("public_profile", "user_friends"),
        object : IGetOneKeySignInTokenCallback {
            override fun onLoginCancel() {
                answer = "cancel"
            }

            override fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?) {
                answer = "token=$token extras=$extras permissions=${permissionsArray?.toList()}"
            }

            override fun onLoginSwitch(switchType: SwitchType) {
                answer = "switch to ${switchType.type}"
            }
        })
    settle(200)
    // The user reads the user agreement from the sign-in page, then signs in with the number.
    PhoneNumberAuthHelper.clickProtocol(0)
    val intent = shadowOf(this).nextStartedActivity
    print("protocol page opened", "${intent.getStringExtra("name")} ${intent.getStringExtra("url")}")
    val page = Robolectric.buildActivity(CustomProtocolWebActivity::class.java, intent).setup()
    settle(200)
    print("protocol page title", page.get().findViewById<TextView>(R.id.tv_title).text)
    page.get().findViewById<View>(R.id.iv_close).performClick()
    print("protocol page closed", page.get().isFinishing)
    page.destroy()
    PhoneNumberAuthHelper.confirm("13800000000")
    settle { answer != null }
    print("one-key sign-in", answer)
}
