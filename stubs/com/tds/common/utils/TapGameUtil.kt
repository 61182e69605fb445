// Stand-in for the TDS utility that tells whether the TapTap app is installed (the maker's SDK, not fetched).
package com.tds.common.utils

import android.content.Context
import android.content.pm.PackageManager

object TapGameUtil {
    private const val TAPTAP_PACKAGE = "com.taptap"

    @JvmStatic
    fun isTapTapInstalled(context: Context?): Boolean = try {
        context?.packageManager?.getPackageInfo(TAPTAP_PACKAGE, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
