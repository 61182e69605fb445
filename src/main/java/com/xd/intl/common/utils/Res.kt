package com.xd.intl.common.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Serves the SDK's texts in the language the game chose, else in the device's.
 */
object Res {
    private var lang: String? = null

    @JvmStatic
    fun setLang(language: String?) {
        lang = language?.takeIf { it.isNotEmpty() }
    }

    @JvmStatic
    fun getLang(): String = lang ?: Locale.getDefault().language

    @JvmStatic
    fun wrapInLocalizedContext(context: Context?): Context {
        val base = context ?: LifeUtil.getApp()
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(getLang()))
        return base.createConfigurationContext(configuration)
    }

    /** The string resource of that name in the SDK's language, or "" when there is none. */
    @JvmStatic
    fun getStringValue(context: Context?, name: String): String {
        val localized = wrapInLocalizedContext(context)
        val id = localized.resources.getIdentifier(name, "string", localized.packageName)
        return if (id == 0) "" else localized.getString(id)
    }
}
