package com.xd.intl.account.utils

import android.net.Uri
import android.webkit.CookieManager

import com.xd.intl.common.utils.XDConfigManager

object TapOneKeySignInHelper {
    // The sites of TapTap's web sign-in, whose cookies keep its last session.
    private val TAP_WEB_AUTH_URLS = arrayOf("https://www.taptap.cn", "https://www.taptap.io")

    /** Expires the cookies of TapTap's web sign-in, so that the next one starts afresh. */
    @JvmStatic
    fun clearTapWebAuthCookie() {
        val cookieManager = CookieManager.getInstance()
        for (url in TAP_WEB_AUTH_URLS) {
            val domain = Uri.parse(url).host?.removePrefix("www")
            cookieManager.getCookie(url)?.split(";")
                ?.map { it.substringBefore("=").trim() }
                ?.filter { it.isNotEmpty() }
                ?.forEach { name ->
                    // Both the site's own cookie and the one its subdomains share.
                    cookieManager.setCookie(url, "$name=; Max-Age=0")
                    cookieManager.setCookie(url, "$name=; Max-Age=0; Domain=$domain")
                }
        }
        cookieManager.flush()
    }

    /** The TapTap permissions that the game's config asks for. */
    @JvmStatic
    fun getXDConfigTapPermissionList(): Array<String> = XDConfigManager.getInstance().tapPermissions.toTypedArray()
}
