package com.xd.intl.common.utils

import android.content.pm.ApplicationInfo

object EnvHelper {
    /** Verbose logs are written only when the game is a debuggable build. */
    @JvmStatic
    fun isLogDebuggable(): Boolean =
        (LifeUtil.getApp().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
