/*
 * The only request the user dashboard makes of its model: load data.
 */
package com.xd.intl.account.v2.ui.userdashboard

internal sealed class UserDashboardAction {
    data object LoadData : UserDashboardAction()
}
