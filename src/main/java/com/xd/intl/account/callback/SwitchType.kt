package com.xd.intl.account.callback

/** Another way to sign in that the user asked for. */
sealed class SwitchType(val type: String) {
    class Switch2Phone : SwitchType("phone")

    class Switch2Email : SwitchType("email")
}
