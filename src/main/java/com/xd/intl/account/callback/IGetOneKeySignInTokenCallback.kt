package com.xd.intl.account.callback

/** The answers of the one-key phone sign-in: a token, a switch to another way, or a cancel. */
interface IGetOneKeySignInTokenCallback {
    fun onLoginCancel()

    fun onTokenResult(token: String?, extras: String?) {
        onTokenResult(token, extras, null)
    }

    fun onTokenResult(token: String?, extras: String?, permissionsArray: Array<out String>?)

    fun onLoginSwitch(switchType: SwitchType)
}
