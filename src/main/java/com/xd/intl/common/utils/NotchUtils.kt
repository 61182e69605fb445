package com.xd.intl.common.utils

import android.app.Activity
import android.os.Build

object NotchUtils {
    /** The depth of the display cutout, or 0 when the screen has none. */
    @JvmStatic
    fun getNotchHeight(activity: Activity?): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        val cutout = activity?.window?.decorView?.rootWindowInsets?.displayCutout ?: return 0
        return maxOf(cutout.safeInsetTop, cutout.safeInsetBottom, cutout.safeInsetLeft, cutout.safeInsetRight)
    }
}
