/*
 * Tests the one-key sign-in that XDGSDK.initWithConfig registers with IscServiceManager under
 * "XDThirdLoginCN", calling its methods by name. Each start opens the sign-in page.
 * PhoneNumberAuthHelper's static hooks then act as the user: they confirm a number, cancel, or tap
 * a control. Every callback result is written to answers as one string, so each test checks a
 * whole sequence. A system property switches the environment to unavailable.
 */
package com.xd.third.logincn

import android.app.Activity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.tds.common.isc.IscServiceManager
import com.xd.aliyun.log.AliyunLogService
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.callback.SwitchType
import com.xd.intl.common.XDConfig
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.callback.XDGInitCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XDThirdLoginCNServiceTest {
    private val answers = mutableListOf<String>()
    private val callback = object : IGetOneKeySignInTokenCallback {
        override fun onLoginCancel() {
            answers.add("cancel")
        }

        // Nulls print as "null", so an entry with a null token also shows the extras and
        // permissions that came with it.
        override fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?) {
            answers.add("token $token $extras ${permissionsArray?.toList()}")
        }

        override fun onLoginSwitch(switchType: SwitchType) {
            answers.add("switch ${switchType.type}")
        }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The service as the SDK's init registers it. */
    private fun service(): IscServiceManager.Service {
        // Init runs on every lookup, because the service is registered by init.
        XDGSDK.initWithConfig(activity, XDConfig("cn-client", "CN"), object : XDGInitCallback {
            override fun initCallback(isSuccess: Boolean, message: String?) {
            }
        })
        return IscServiceManager.service("XDThirdLoginCN")
    }

    private fun start(activity: Activity?) {
        service().method("startAliOneKeySignIn").call(activity, arrayOf("public_profile"), callback)
    }

    @Test
    fun signsInWithTheTokenOfTheNumber() {
        assertEquals(true, service().method("isEnvAvailable").call())
        start(activity)
        // Opening the page logs a one_key_login_page record whose step is "start".
        assertEquals("start", AliyunLogService.records.last { it.event == "one_key_login_page" }.fields["step"])
        // Confirming a number gives the token "gw-token-" plus that number, no extras, and the
        // permissions passed to start.
        PhoneNumberAuthHelper.confirm("13800000000")
        assertEquals(listOf("token gw-token-13800000000 null [public_profile]"), answers)
        // The page was quit after the token.
        assertThrows(IllegalStateException::class.java) { PhoneNumberAuthHelper.cancel() }
    }

    @Test
    fun userCancelIsACancelNotAnError() {
        start(activity)
        PhoneNumberAuthHelper.cancel()
        assertEquals(listOf("cancel"), answers)
    }

    @Test
    fun nullContextAndUnavailableEnvironmentFail() {
        // A null context fails at once: the token is null, "context is null." comes as extras, and
        // the permissions are null.
        start(null)
        // The property is cleared in finally so that later tests see an available environment
        // again.
        System.setProperty(PhoneNumberAuthHelper.ENV_SETTING, "unavailable")
        try {
            assertEquals(false, service().method("isEnvAvailable").call())
            start(activity)
        } finally {
            System.clearProperty(PhoneNumberAuthHelper.ENV_SETTING)
        }
        assertEquals(listOf("token null context is null. null",
            "token null {\"msg\":\"one key sign in environment unavailable\"} null"), answers)
    }

    @Test
    fun controlClicksSwitchOrCancelAndOthersAreIgnored() {
        // Each code gets a fresh page. Only the two switch controls and close answer; the last two
        // codes add nothing.
        for (code in listOf("custom_iv_phone_switch", "custom_tv_email_switch", "custom_iv_close", "700001", "700002")) {
            start(activity)
            PhoneNumberAuthHelper.clickControl(code, "{\"k\":1}")
        }
        assertEquals(listOf("switch phone", "switch email", "cancel"), answers)
    }
}
