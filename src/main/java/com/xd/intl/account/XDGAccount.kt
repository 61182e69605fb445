package com.xd.intl.account

import android.app.Activity

import com.xd.intl.account.v2.entity.RoleInfo
import com.xd.intl.account.v2.ui.userdashboard.UserDashboardActivity

/** The account module's entry for the game. */
object XDGAccount {
    /** Opens the user dashboard; with a role, the page shows it. */
    @JvmStatic
    @JvmOverloads
    fun openUserDashboard(activity: Activity, roleInfo: RoleInfo? = null) {
        UserDashboardActivity.launchActivity(activity, roleInfo)
    }
}
