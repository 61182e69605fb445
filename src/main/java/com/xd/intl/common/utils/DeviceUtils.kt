package com.xd.intl.common.utils

import android.content.Context
import android.content.pm.PackageManager

object DeviceUtils {
    /** The game's version name, or "" when the package manager doesn't know it. */
    @JvmStatic
    fun getPackageVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
