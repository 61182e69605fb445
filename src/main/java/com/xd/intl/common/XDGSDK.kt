/*
 * Static facade that forwards each public SDK call to the XDCommonCore singleton, fetched again
 * through getInstance() on every call. Beyond delegating, it has three bits of logic of its own:
 * the two-argument trackEvent turns a null map into an empty one, agreementList always returns an
 * empty list, and getVersionName returns a fixed string. @JvmStatic on every member lets Java
 * callers use them as static methods on XDGSDK rather than through INSTANCE. No call order is
 * enforced here; isInitialized only reports the core's own state.
 */
package com.xd.intl.common

import android.app.Activity
import com.xd.intl.common.bean.XDGAgreement
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback

/**
 * @Description SDK 接口调用
 */
object XDGSDK {

    /**
     * SDK是否已初始化
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = XDCommonCore.getInstance().isInitialized()

    /**
     * 初始化SDK
     *
     * @param activity Activity
     * @param callback isSuccess是否初始化成功, exception异常信息
     */
    @JvmStatic
    fun init(activity: Activity?, callback: XDGInitCallback?) {
        // No null check is made here; activity and callback go to the core exactly as given.
        XDCommonCore.getInstance().init(activity, callback)
    }

    /**
     * 初始化SDK
     *
     * @param activity Activity
     * @param xdConfig   初始化配置，可以为null
     * @param callback isSuccess是否初始化成功, exception异常信息
     */
    @JvmStatic
    fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?) {
        // Same path as init, with an optional config; a null xdConfig is forwarded unchanged.
        XDCommonCore.getInstance().initWithConfig(activity, xdConfig, callback)
    }

    /**
     * 初始化AppsFlyer的CustomerUserId
     *
     * @param customerId 唯一id
     */
    @JvmStatic
    fun setAFCustomerId(customerId: String?) {
        // customerId is passed through as given, null included.
        XDCommonCore.getInstance().setAFCustomerId(customerId)
    }

    /**
     * The getter reads no state and always returns an empty list, so callers that iterate it see
     * no agreements; the deprecation offers no replacement expression.
     */
    @Deprecated(
        message = "Deprecated since XDSDK 6.21.0",
        replaceWith = ReplaceWith(
            expression = ""
        )
    )
    @get:JvmStatic
    val agreementList: List<XDGAgreement>
        get() =
        // 不再使用
            emptyList()


    /**
     * 地区国家信息
     *
     * @param callback XDGRegionInfo 地区国家信息
     */
    @JvmStatic
    fun getRegionInfo(callback: Callback<XDGRegionInfo?>?) {
        // The result comes back through the callback, whose value type allows null, not as a
        // return value.
        XDCommonCore.getInstance().getRegionInfo(callback)
    }

    /**
     * 显示用户协议详情页面
     *
     * @param url 协议url
     */
    @JvmStatic
    fun showDetailAgreement(url: String?) {
        XDCommonCore.getInstance().showDetailAgreement(url)
    }

    /**
     * 是否启用白天推送
     */
    @JvmStatic
    fun setCurrentUserDayPushServiceEnable(enable: Boolean) {
        // The three push setters and three getters below are separate pass-throughs; this facade
        // does not tie the day, night and overall flags to one another.
        XDCommonCore.getInstance().setCurrentUserDayPushServiceEnable(enable)
    }

    /**
     * 是否启用夜間推送
     */
    @JvmStatic
    fun setCurrentUserNightPushServiceEnable(enable: Boolean) {
        XDCommonCore.getInstance().setCurrentUserNightPushServiceEnable(enable)
    }

    /**
     * 是否啓用推送
     */
    @JvmStatic
    fun setCurrentUserPushServiceEnable(enable: Boolean) {
        XDCommonCore.getInstance().setCurrentUserPushServiceEnable(enable)
    }

    /**
     * 是否白天推送
     *
     * @return isEnable  是否启用
     */
    @JvmStatic
    fun isCurrentUserDayPushServiceEnable(): Boolean {
        return XDCommonCore.getInstance().isCurrentUserDayPushServiceEnable()
    }

    /**
     * 是否夜间推送
     *
     * @return isEnable 是否启用
     */
    @JvmStatic
    fun isCurrentUserNightPushServiceEnable(): Boolean {
        return XDCommonCore.getInstance().isCurrentUserNightPushServiceEnable()
    }

    /**
     * 是否推送
     *
     * @return isEnable 是否启用
     */
    @JvmStatic
    fun isCurrentUserPushServiceEnable(): Boolean {
        return XDCommonCore.getInstance().isCurrentUserPushServiceEnable()
    }

    /**
     * 设置语言
     */
    @JvmStatic
    fun setLanguage(lang: Int) {
        // lang is an integer code handed straight to the core with no range check here.
        XDCommonCore.getInstance().setLanguage(lang)
    }

    /**
     * 获得SDK的版本号
     * return String
     */
    @JvmStatic
    fun getVersionName(): String {
        // Returned as a literal rather than read from build metadata, so it changes only when this
        // line is edited.
        return "6.23.7 ( 6023007 )"
    }

    /**
     * 事件追踪
     *
     * @param eventName 事件名称
     */
    @JvmStatic
    fun trackEvent(eventName: String?) {
        XDCommonCore.getInstance().trackEvent(eventName)
    }

    /**
     * 事件追踪
     *
     * @param eventName 事件名称
     * @param eventsMap 事件参数
     */
    @JvmStatic
    fun trackEvent(eventName: String?, eventsMap: Map<String?, Any?>?) {
        // A null map is replaced with an empty one, so the core never gets null parameters; e.g.
        // trackEvent("login", null) forwards ("login", empty map).
        XDCommonCore.getInstance().trackEvent(eventName, eventsMap ?: emptyMap<String?, Any?>())
    }

    /**
     * 提交角色信息
     *
     * @param serverId 服务器ID
     * @param roleId   角色id
     * @param roleName 角色名称
     * @param level    等级
     */
    @JvmStatic
    fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int) {
        // level is a plain Int with no bounds check here.
        XDCommonCore.getInstance().trackRole(serverId, roleId, roleName, level)
    }

    /**
     * 登录信息
     */
    @JvmStatic
    fun trackUser() {
        // The no-argument overload passes no user id; the core's own overload handles that case.
        XDCommonCore.getInstance().trackUser()
    }

    /**
     * 登录信息
     *
     * @param userId 用户id
     */
    @JvmStatic
    fun trackUser(userId: String?) {
        XDCommonCore.getInstance().trackUser(userId)
    }

    /**
     * 成就信息
     */
    @JvmStatic
    fun trackAchievement() {
        XDCommonCore.getInstance().trackAchievement()
    }

    /**
     * 启动应用商店评论
     */
    @JvmStatic
    fun storeReview() {
        XDCommonCore.getInstance().storeReview()
    }

    /**
     * 退出监听回调
     */
    @JvmStatic
    fun setExitHandler(exitCallback: IExitCallback?) {
        XDCommonCore.getInstance().setExitHandler(exitCallback)
    }

    /**
     * 上报角色信息
     */
    @JvmStatic
    fun report(serverId: String?, roleId: String?, roleName: String?) {
        // Sends the same server, role and name fields as trackRole but without a level; neither
        // method calls the other here.
        XDCommonCore.getInstance().report(serverId, roleId, roleName)
    }

    /**
     * 完成引导教程
     */
    @JvmStatic
    fun eventCompletedTutorial() {
        XDCommonCore.getInstance().eventCompletedTutorial()
    }

    /**
     * 创建角色完成
     */
    @JvmStatic
    fun eventCreateRole() {
        XDCommonCore.getInstance().eventCreateRole()
    }

    /**
     * 人机验证
     */
    @JvmStatic
    fun validateWithCaptcha(
        activity: Activity?,
        sceneId: String?,
        callback: XDGCaptchaResultCallback?
    ) {
        // sceneId is passed through as given and the verification result arrives through the
        // callback.
        XDCommonCore.getInstance().validateWithCaptcha(activity, sceneId, callback)
    }
}
