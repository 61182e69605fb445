package com.xd.intl.common.entities

/** The ways to sign in to an XD account, each with the type number the XD API knows it by. */
enum class LoginEntryType(val type: Int) {
    TAP_TAP(1),
    PHONE(2),
    EMAIL(3)
}
