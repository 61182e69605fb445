/*
 * Holds the SDK's process-wide state in one instance from getInstance: whether init has run, the
 * signed-in user id and the exit handler. initWithConfig comes first: it takes the given config or
 * reads XDConfig.json from assets, copies its fields into XDConfigManager, starts LifeUtil,
 * registers optional module services by reflection and starts AppsFlyer when a dev key is present.
 * Later calls lean on that set-up: the region request sends the stored client id, and the push
 * switches, store review and event tracking use LifeUtil's application. trackUser sets the user id
 * that prefixes each push switch key, so switches set before it use keys that start with an empty
 * id.
 */
package com.xd.intl.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import com.tds.common.isc.IscServiceManager
import com.xd.captcha.CaptchaService
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback
import com.xd.intl.common.net.ApiClient
import com.xd.intl.common.net.CommonApiService
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.XDConfigManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/** The SDK's state behind XDGSDK. */
class XDCommonCore private constructor() {
    /**
     * Set only after a successful initWithConfig; a later call then reports success at once
     * without reading the config again.
     */
    private var initialized = false
    /**
     * Prefixes the push preference keys; null until trackUser(userId) runs, and then used as an
     * empty string.
     */
    private var userId: String? = null
    private var exitCallback: IExitCallback? = null

    fun isInitialized(): Boolean = initialized

    /**
     * Same as initWithConfig without a config, so the assets file is read.
     */
    fun init(activity: Activity?, callback: XDGInitCallback?) {
        initWithConfig(activity, null, callback)
    }

    fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?) {
        // Checked before initialized, so a null activity fails even after a successful init.
        if (activity == null) {
            callback?.initCallback(false, "init failed: activity is null")
            return
        }
        if (initialized) {
            callback?.initCallback(true, null)
            return
        }
        // An explicit config wins; the assets file is read only when none is given, and a read or
        // parse failure yields null.
        val config = xdConfig ?: readConfig(activity)
        // Covers both a missing config and one with a null or empty client id; nothing is stored
        // in that case.
        if (config?.clientId.isNullOrEmpty()) {
            callback?.initCallback(false, "init failed: the config has no client id")
            return
        }
        XDConfigManager.getInstance().apply {
            xdClientId = config.clientId
            // Case-insensitive: "cn" also selects the China region; null or any other value
            // selects the global one.
            isRegionTypeCN = "CN".equals(config.regionType, true)
            qqConfig = config.qqConfig
            weChatConfig = config.weChatConfig
            weiBoConfig = config.weiBoConfig
            // A null permission list is stored as empty.
            tapPermissions = config.tapPermissions.orEmpty()
        }
        // Done before initialized is set; the push, tracking, agreement and store methods here
        // call LifeUtil.getApp.
        LifeUtil.init(activity.application)
        registerServices()
        // AppsFlyer is set up only for a non-null, non-empty dev key, with debug logging as
        // EnvHelper says.
        config.appsFlyerDevKey?.takeIf { it.isNotEmpty() }?.let { devKey ->
            AppsFlyerLib.getInstance().setDebugLog(EnvHelper.isLogDebuggable())
            AppsFlyerLib.getInstance().init(devKey, null, activity.application)
            AppsFlyerLib.getInstance().start(activity.application)
        }
        // Set last, so any early return above leaves init open to a retry.
        initialized = true
        callback?.initCallback(true, null)
    }

    /**
     * Parses the whole assets file with Gson into XDConfig; a missing file or bad JSON is logged
     * and gives null, which initWithConfig reports as having no client id.
     */
    private fun readConfig(context: Context): XDConfig? = try {
        context.assets.open(CONFIG_FILE).bufferedReader().use { Gson().fromJson(it, XDConfig::class.java) }
    } catch (e: Exception) {
        TDSLogger.e("read $CONFIG_FILE error: $e")
        null
    }

    /** The modules' services, by class name, so that common needs none of them to compile. */
    private fun registerServices() {
        // Each entry maps a service name to a class name; a class absent from the game's build is
        // logged and skipped, but any other reflection error propagates out of initWithConfig.
        SERVICES.forEach { (name, className) ->
            try {
                IscServiceManager.register(name, Class.forName(className).getDeclaredConstructor().newInstance())
            } catch (e: ClassNotFoundException) {
                TDSLogger.d("no service $name in this game")
            }
        }
    }

    fun getRegionInfo(callback: Callback<XDGRegionInfo?>?) {
        // Asks for the region with the stored client id and the device locale as a language tag
        // (e.g. en-US) on the IO thread; the callback runs on the main thread.
        ApiClient.create(CommonApiService::class.java)
            .getRegionInfo(XDConfigManager.getInstance().xdClientId, Locale.getDefault().toLanguageTag())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDGRegionInfo>() {
                override fun onRequestSuccess(data: XDGRegionInfo) {
                    callback?.onCallback(data, null)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // Uses the server's message when the error body had one, else the localized
                    // retry text; bizCode is -1 for failures without an HTTP answer.
                    callback?.onCallback(null, XDGError(networkError.bizCode,
                        networkError.errorMsg ?: Res.getStringValue(null, "tds_network_error_retry")))
                }
            })
    }

    fun showDetailAgreement(url: String?) {
        // Null or empty urls are ignored.
        if (url.isNullOrEmpty()) return
        XDWebViewActivity.start(LifeUtil.getApp(), url)
    }

    /**
     * All push switches share one private preferences file; each key is the user id, an underscore
     * and a kind.
     */
    private fun pushPrefs() = LifeUtil.getApp().getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)

    private fun setPush(kind: String, enable: Boolean) {
        // E.g. user 42 turning off night pushes writes 42_night = false; with no user the key is
        // _night.
        pushPrefs().edit().putBoolean("${userId.orEmpty()}_$kind", enable).apply()
    }

    /**
     * A switch never set reads as true, so pushes default to on.
     */
    private fun isPush(kind: String): Boolean = pushPrefs().getBoolean("${userId.orEmpty()}_$kind", true)

    fun setCurrentUserDayPushServiceEnable(enable: Boolean) = setPush("day", enable)

    fun setCurrentUserNightPushServiceEnable(enable: Boolean) = setPush("night", enable)

    fun setCurrentUserPushServiceEnable(enable: Boolean) = setPush("all", enable)

    fun isCurrentUserDayPushServiceEnable(): Boolean = isPush("day")

    fun isCurrentUserNightPushServiceEnable(): Boolean = isPush("night")

    fun isCurrentUserPushServiceEnable(): Boolean = isPush("all")

    /**
     * lang indexes LANGUAGES (0 is zh-CN, 2 is en); an index outside 0..12 passes null to
     * Res.setLang.
     */
    fun setLanguage(lang: Int) {
        Res.setLang(LANGUAGES.getOrNull(lang))
    }

    fun setAFCustomerId(customerId: String?) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerId)
    }

    fun trackEvent(eventName: String?) = trackEvent(eventName, emptyMap())

    fun trackEvent(eventName: String?, eventsMap: Map<String?, Any?>) {
        // Null or empty names are dropped before reaching AppsFlyer.
        if (eventName.isNullOrEmpty()) return
        // Entries with null keys are removed and the rest are cast to non-null keys; null values
        // are passed on.
        AppsFlyerLib.getInstance().logEvent(LifeUtil.getApp(), eventName,
            eventsMap.filterKeys { it != null }.mapKeys { it.key!! })
    }

    fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int) {
        // E.g. level 10 on server s1 sends track_role with server_id s1 and level 10; absent ids
        // go as null values.
        trackEvent(EVENT_ROLE, mapOf("server_id" to serverId, "role_id" to roleId, "role_name" to roleName, "level" to level))
    }

    fun report(serverId: String?, roleId: String?, roleName: String?) {
        trackEvent(EVENT_REPORT, mapOf("server_id" to serverId, "role_id" to roleId, "role_name" to roleName))
    }

    /** Remembers the signed-in user: its push switches are kept under its id. */
    fun trackUser(userId: String?) {
        // Stored before tracking, so the login event and later push switches use the new id; a
        // null id is sent as null and gives switch keys an empty prefix.
        this.userId = userId
        trackUser()
    }

    /**
     * Re-sends the login event for the stored id, which is null before trackUser(userId) has run.
     */
    fun trackUser() {
        trackEvent(AFInAppEventType.LOGIN, mapOf("user_id" to userId))
    }

    fun trackAchievement() = trackEvent(AFInAppEventType.ACHIEVEMENT_UNLOCKED)

    fun eventCompletedTutorial() = trackEvent(AFInAppEventType.TUTORIAL_COMPLETION)

    fun eventCreateRole() = trackEvent(EVENT_CREATE_ROLE)

    fun storeReview() {
        val app = LifeUtil.getApp()
        try {
            // Opens the game's store page by market URI; NEW_TASK is needed because it starts from
            // the application context, not an activity.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // A device with no app for market links only logs a warning.
            TDSLogger.w("no store app: $e")
        }
    }

    fun setExitHandler(exitCallback: IExitCallback?) {
        this.exitCallback = exitCallback
    }

    fun validateWithCaptcha(activity: Activity?, sceneId: String?, callback: XDGCaptchaResultCallback?) {
        // Fails at once with code -1 when the activity is null or the scene id is null or empty.
        if (activity == null || sceneId.isNullOrEmpty()) {
            callback?.onCaptchaResult(null, XDGError(-1, "captcha needs an activity and a scene id"))
            return
        }
        // Only the ticket is passed on; this path never reports an error.
        CaptchaService.verify(activity, sceneId) { ticket -> callback?.onCaptchaResult(ticket, null) }
    }

    companion object {
        private const val CONFIG_FILE = "XDConfig.json"
        private const val PUSH_PREFS = "xd_push_settings"
        private const val EVENT_ROLE = "track_role"
        private const val EVENT_REPORT = "report_role"
        private const val EVENT_CREATE_ROLE = "create_role"

        /** The languages of XDGSDK.setLanguage, by their number. */
        private val LANGUAGES = listOf("zh-CN", "zh-TW", "en", "th", "id", "ko", "ja", "de", "fr", "pt", "es", "tr", "ru")

        /**
         * Service name to the class that registerServices instantiates when that class is in the
         * build.
         */
        private val SERVICES = mapOf("XDThirdLoginCN" to "com.xd.third.logincn.XDThirdLoginCNService")

        /**
         * Eager single instance; the constructor is private, so getInstance is the only way in.
         */
        private val INSTANCE = XDCommonCore()

        @JvmStatic
        fun getInstance(): XDCommonCore = INSTANCE
    }
}
