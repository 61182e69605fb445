/*
 * Dashboard states: loading on or off, an error message, or an auth code for a web session.
 */
package com.xd.intl.account.v2.ui.userdashboard

internal sealed class UserDashboardViewState {
    data class Loading(val isLoading: Boolean) : UserDashboardViewState()
    data class Error(val errorMsg: String?) : UserDashboardViewState()
    data class LoadTokenSessionWeb(val authCode: String?) : UserDashboardViewState()
}
