package com.xd.intl.common.utils

import android.content.Context

object UIUtils {
    /** Pixels for [dp] at the screen density of the app the SDK runs in. */
    @JvmStatic
    fun dp2px(dp: Float): Int = dp2px(LifeUtil.getApp(), dp)

    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
