/*
 * Runs the common core in order: init with a null context and then with the activity, the region
 * lookup, user tracking and push switches, language, AppsFlyer tracking and captcha. Asynchronous
 * answers are written into local variables that settle polls. The AppsFlyer step reads
 * Robolectric's captured log instead of waiting on a callback.
 */
package com.xd.example

import android.content.pm.ApplicationInfo
import com.xd.intl.common.XDGSDK
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback
import com.xd.intl.common.utils.Res
import org.robolectric.shadows.ShadowLog

/** The common core: init from the game's XDConfig.json, region, push switches, language, tracking, captcha. */
fun GameActivity.playXDGSDK() {
    val initCallback = object : XDGInitCallback {
        override fun initCallback(isSuccess: Boolean, message: String?) {
            print("init", "$isSuccess ${message ?: ""}")
        }
    }
    // A debug build of the game: AppsFlyer then writes its debug log.
    applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    // The init with a null context comes first, so its answer is printed before the real init.
    XDGSDK.init(null, initCallback)
    XDGSDK.init(this, initCallback)
    print("isInitialized", XDGSDK.isInitialized)
    print("version", XDGSDK.getVersionName())

    // region holds either the info or the error, so settle stops on either answer.
    var region: Any? = null
    XDGSDK.getRegionInfo(object : Callback<XDGRegionInfo?> {
        override fun onCallback(data: XDGRegionInfo?, error: XDGError?) {
            region = data ?: error
        }
    })
    settle { region != null }
    print("region", region)

    XDGSDK.trackUser("example-user")
    XDGSDK.setCurrentUserNightPushServiceEnable(false)
    // Night push was turned off just before, so this shows how the day, night and overall switches
    // read after that one change.
    print("push day/night/all", "${XDGSDK.isCurrentUserDayPushServiceEnable()}/" +
        "${XDGSDK.isCurrentUserNightPushServiceEnable()}/${XDGSDK.isCurrentUserPushServiceEnable()}")

    XDGSDK.setLanguage(2)
    // Res.getLang shows what setLanguage(2) chose.
    print("language", Res.getLang())

    XDGSDK.setAFCustomerId("example-customer")
    XDGSDK.trackEvent("example_level_up", mapOf("level" to 2))
    // The lambda reads the log again on each call, so settle sees new lines as they arrive.
    val appsFlyerLog = { ShadowLog.getLogsForTag("AppsFlyer_6.12.2").map { it.msg } }
    settle { appsFlyerLog().any { it.endsWith("example_level_up") } }
    // Only the customer-id line and the event line are printed.
    print("AppsFlyer got", appsFlyerLog().filter { it.startsWith("setCustomerUserId") || it.endsWith("example_level_up") })

    var captcha: String? = null
    val captchaCallback = object : XDGCaptchaResultCallback {
        override fun onCaptchaResult(result: String?, error: XDGError?) {
            captcha = result ?: "error ${error?.message}"
        }
    }
    XDGSDK.validateWithCaptcha(this, "example-login", captchaCallback)
    settle { captcha != null }
    print("captcha", captcha)
    // The reset means the next print shows only what the call with an empty scene produced. No
    // settle follows, so it shows null unless that call answered at once.
    captcha = null
    XDGSDK.validateWithCaptcha(this, "", captchaCallback)
    print("captcha without scene", captcha)
}
