/*
 * Tests the XDGSDK facade: init with and without a config, region info from the local API server,
 * the agreement web screen, per-user push switches, language, AppsFlyer tracking, store review and
 * captcha. XDCommonCore is a singleton, so reset clears its private initialized flag by reflection
 * before each init test. init wraps initWithConfig and reads the answer right after the call,
 * which only works when the callback runs synchronously. Robolectric shadows supply the started
 * intents, the logs and the main looper.
 */
package com.xd.intl.common

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.XDConfigManager
import com.xd.stub.XDApiServer
import com.xd.testing.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class XDGSDKTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = RuntimeEnvironment.getApplication()

    /** The core is a singleton that outlives a test: start each init test from a fresh state. */
    private fun reset() {
        // Reflection on a private field named initialized; renaming that field breaks this reset.
        XDCommonCore::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .setBoolean(XDCommonCore.getInstance(), false)
    }

    /**
     * Returns the callback's (success, message) pair.
     */
    private fun init(activity: Activity?, config: XDConfig?): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        XDGSDK.initWithConfig(activity, config, object : XDGInitCallback {
            override fun initCallback(isSuccess: Boolean, message: String?) {
                answer = isSuccess to message
            }
        })
        // Throws NullPointerException if the callback hasn't run before initWithConfig returns.
        return answer!!
    }

    @Test
    fun initReadsTheAssetsConfigOnceAndFailsWithoutActivityOrClientId() {
        reset()
        // A null activity is rejected even with a null config.
        assertEquals(false to "init failed: activity is null", init(null, null))
        // A default XDConfig has no client id, so init fails and the SDK stays uninitialized.
        assertEquals(false to "init failed: the config has no client id", init(activity, XDConfig()))
        assertFalse(XDGSDK.isInitialized)

        var answer: Boolean? = null
        // Init without a config reads it from the assets; the client id checked below comes from
        // there.
        XDGSDK.init(activity, object : XDGInitCallback {
            override fun initCallback(isSuccess: Boolean, message: String?) {
                answer = isSuccess
            }
        })
        assertEquals(true, answer)
        assertTrue(XDGSDK.isInitialized)
        assertEquals("example-client-id", XDConfigManager.getInstance().xdClientId)
        // The assets config doesn't set the CN region.
        assertFalse(XDConfigManager.getInstance().isRegionTypeCN)

        // A second init answers success and keeps the first config.
        assertEquals(true to null, init(activity, XDConfig(clientId = "other", regionType = "CN")))
        // Only the client id is checked; the second config's CN region isn't.
        assertEquals("example-client-id", XDConfigManager.getInstance().xdClientId)
    }

    @Test
    fun initFillsTheConfigManagerFromAGivenConfig() {
        reset()
        // Positional arguments: client id and region; a region of lowercase "cn" still sets
        // isRegionTypeCN.
        val config = XDConfig("cn-client", "cn", tapPermissions = listOf("public_profile"))
        assertEquals(true to null, init(activity, config))
        val manager = XDConfigManager.getInstance()
        assertEquals("cn-client", manager.xdClientId)
        assertTrue(manager.isRegionTypeCN)
        assertEquals(listOf("public_profile"), manager.tapPermissions)
        // The modules' services are registered by name.
        IscServiceManager.service("XDThirdLoginCN")
    }

    @Test
    fun regionInfoComesFromTheApiAndItsErrorCarriesTheBizCode() {
        XDApiServer.start()
        // The init result isn't checked; the region call only needs a client id in the config
        // manager.
        init(activity, XDConfig("region-client"))
        var info: XDGRegionInfo? = null
        XDGSDK.getRegionInfo(object : Callback<XDGRegionInfo?> {
            override fun onCallback(data: XDGRegionInfo?, error: XDGError?) {
                info = data
            }
        })
        // The server answers the country code "US".
        assertEquals("US", await { info }.countryCode)

        val clientId = XDConfigManager.getInstance().xdClientId
        // With no client id the request fails with biz code 40000; the id is restored before
        // awaiting, so later tests keep it.
        XDConfigManager.getInstance().xdClientId = null
        var failure: XDGError? = null
        XDGSDK.getRegionInfo(object : Callback<XDGRegionInfo?> {
            override fun onCallback(data: XDGRegionInfo?, error: XDGError?) {
                failure = error
            }
        })
        XDConfigManager.getInstance().xdClientId = clientId
        assertEquals(40000, await { failure }.code)
    }

    @Test
    fun showDetailAgreementOpensTheWebScreen() {
        // Started from the application context, with the URL passed as the EXTRA_URL extra.
        XDGSDK.showDetailAgreement("http://127.0.0.1/agreement")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(XDWebViewActivity::class.java.name, intent.component?.className)
        assertEquals("http://127.0.0.1/agreement", intent.getStringExtra(XDWebViewActivity.EXTRA_URL))
    }

    @Test
    fun pushSwitchesAreKeptPerUser() {
        // The switches belong to this user id; switching to another user shows that user's own
        // values.
        XDGSDK.trackUser("push-user-1")
        XDGSDK.setCurrentUserDayPushServiceEnable(false)
        XDGSDK.setCurrentUserNightPushServiceEnable(true)
        XDGSDK.setCurrentUserPushServiceEnable(false)
        assertFalse(XDGSDK.isCurrentUserDayPushServiceEnable())
        assertTrue(XDGSDK.isCurrentUserNightPushServiceEnable())
        assertFalse(XDGSDK.isCurrentUserPushServiceEnable())

        XDGSDK.trackUser("push-user-2")
        // A user with no settings sees day push and push both on.
        assertTrue(XDGSDK.isCurrentUserDayPushServiceEnable())
        assertTrue(XDGSDK.isCurrentUserPushServiceEnable())
    }

    @Test
    fun setLanguageMakesResServeIt() {
        // Index 4 serves "id" strings and index 2 English ones, as the asserts below show.
        XDGSDK.setLanguage(4)
        try {
            assertEquals("id", Res.getLang())
            assertEquals("Otorisasi dibatalkan.", Res.getStringValue(app, "tds_authorization_cancel"))
            XDGSDK.setLanguage(2)
            assertEquals("Authorization canceled.", Res.getStringValue(app, "tds_authorization_cancel"))
        } finally {
            // Clears the language so later tests get the default.
            Res.setLang(null)
        }
    }

    @Test
    fun trackingReachesAppsFlyer() {
        // A debuggable game turns on AppsFlyer's debug log, which shows what it was given.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        reset()
        init(activity, XDConfig("track-client", appsFlyerDevKey = "dev-key"))
        XDGSDK.setAFCustomerId("customer-7")
        XDGSDK.trackEvent("level_up")
        XDGSDK.trackEvent("purchase", mapOf("price" to 3))
        XDGSDK.trackRole("s1", "r1", "hero", 9)
        XDGSDK.trackUser("user-7")
        XDGSDK.trackAchievement()
        XDGSDK.report("s1", "r1", "hero")
        XDGSDK.eventCompletedTutorial()
        XDGSDK.eventCreateRole()
        // Event names in the order of the tracking calls above; setAFCustomerId adds no event.
        val events = listOf("level_up", "purchase", "track_role", "af_login", "af_achievement_unlocked",
            "report_role", "af_tutorial_completion", "create_role")
        // The tag contains the AppsFlyer SDK version, so a library upgrade changes the tag.
        val logs = { ShadowLog.getLogsForTag("AppsFlyer_6.12.2").map { it.msg } }
        // Waits until each expected name ends some log message; the order isn't checked.
        await { logs().takeIf { seen -> events.all { e -> seen.any { it.endsWith("sendTrackingWithEvent: $e") } } } }
        // The customer id appears in the log exactly as set.
        assertTrue(logs().contains("setCustomerUserId = customer-7"))
    }

    @Test
    fun storeReviewOpensTheGamesStorePage() {
        XDGSDK.storeReview()
        // Opens the market details page for this app's package name.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun captchaAnswersFromTheSceneIdAndFailsWithoutOne() {
        val answers = mutableListOf<Pair<String?, XDGError?>>()
        val callback = object : XDGCaptchaResultCallback {
            override fun onCaptchaResult(result: String?, error: XDGError?) {
                answers.add(result to error)
            }
        }
        XDGSDK.validateWithCaptcha(activity, "login-scene", callback)
        XDGSDK.validateWithCaptcha(activity, "", callback)
        XDGSDK.validateWithCaptcha(activity, null, callback)
        // The captcha answers are delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        // The empty and null scene ids answer first, then "login-scene", so the first two are
        // checked for errors and the third for its result.
        assertEquals(listOf(null, null), answers.take(2).map { it.first })
        // The result starts with the scene id and a colon.
        assertTrue(answers[2].first!!.startsWith("login-scene:"))
        assertTrue(answers.take(2).all { it.second != null })
    }
}
