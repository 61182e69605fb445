/*
 * Sign-in failures as a sealed set, with a conversion that wraps any other throwable.
 */
package com.xd.intl.account.v2.domain.model

/** Why a sign-in ended without a token. */
sealed class LoginException(message: String?) : Exception(message) {
    class UnknownException(message: String?) : LoginException(message)

    class CancelException : LoginException("login canceled")

    class ThirdPartyAuthException(message: String?) : LoginException(message)
}

/**
 * For example, an IOException without a message becomes an UnknownException holding its toString.
 */
fun Throwable.toLoginException(): LoginException =
    this as? LoginException ?: LoginException.UnknownException(message ?: toString())
