/*
 * Tells whether an activity can still be used: non-null, not finishing and not destroyed.
 */
package com.xd.intl.common.utils

import android.app.Activity

object ActivityUtils {
    @JvmStatic
    fun isActivityAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun isActivityNotAlive(activity: Activity?): Boolean = !isActivityAlive(activity)
}
