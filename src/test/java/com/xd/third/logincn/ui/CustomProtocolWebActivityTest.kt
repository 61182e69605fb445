/*
 * Opens CustomProtocolWebActivity the way the one-key sign-in page does when a protocol link is
 * tapped. The test then checks the activity's title, the URL it loads, and the root container's
 * padding before and after a rotation. The sign-in is started from game, clickProtocol makes game
 * start the activity, and Robolectric builds it from that intent.
 */
package com.xd.third.logincn.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.xd.intl.common.widget.TDSWebView
import com.xd.third.logincn.R
import com.xd.third.logincn.XDThirdLoginCNService
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class CustomProtocolWebActivityTest {
    /**
     * Puts the four paddings into one Rect so a single assertion compares them all.
     */
    private fun View.padding() = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

    @Test
    fun opensTheTappedLinkAndPadsForRotation() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        XDThirdLoginCNService().startAliOneKeySignIn(game, null, object : IGetOneKeySignInTokenCallback {
            override fun onLoginCancel() {}
            override fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?) {}
            override fun onLoginSwitch(switchType: SwitchType) {}
        })
        // Link 1 is expected to open the privacy policy, which the title and URL checks confirm.
        PhoneNumberAuthHelper.clickProtocol(1)
        val intent = shadowOf(game).nextStartedActivity
        val page = Robolectric.buildActivity(CustomProtocolWebActivity::class.java, intent).setup().get()
        // Runs pending main-looper work before the title and the loaded URL are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Privacy Policy", page.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(shadowOf(page.findViewById<TDSWebView>(R.id.containerWebView)).lastLoadedUrl.endsWith("/agreement/privacy"))

        val root = page.findViewById<View>(R.id.ll_root_container)
        // xhdpi: 5 dp is 10 px, 35 dp is 70 px; Robolectric's screen has no notch.
        assertEquals(Rect(0, 10, 0, 10), root.padding())
        // The rotation is followed by a direct onConfigurationChanged call. The padding then moves
        // from 10 px top and bottom to 70 px left and right.
        shadowOf(root.display).setRotation(Surface.ROTATION_90)
        page.onConfigurationChanged(page.resources.configuration)
        assertEquals(Rect(70, 0, 70, 0), root.padding())
    }
}
