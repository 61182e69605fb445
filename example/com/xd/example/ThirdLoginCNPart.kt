package com.xd.example

import android.view.View
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.tds.common.isc.IscServiceManager
import com.xd.intl.account.v2.domain.auth.TapTapAuthImpl
import com.xd.intl.common.utils.XDConfigManager
import com.xd.third.logincn.R
import com.xd.third.logincn.ui.CustomProtocolWebActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * China's one-key phone sign-in, reached through TapTap sign-in's fallback in the China region on a
 * phone without TapTap; the stand-in's page is answered as a user would.
 */
fun GameActivity.playThirdLoginCN() {
    XDConfigManager.getInstance().isRegionTypeCN = true
    print("one-key sign-in available", IscServiceManager.service("XDThirdLoginCN").method("isEnvAvailable").call())
    val answer = signIn(TapTapAuthImpl()) {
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
    }
    print("TapTap sign-in by one-key phone sign-in", answer)
    XDConfigManager.getInstance().isRegionTypeCN = false
}
