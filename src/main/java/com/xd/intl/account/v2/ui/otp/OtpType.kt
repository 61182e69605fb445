/*
 * Names a one-time code screen's purpose (sign-in, bind or unbind), for a phone code or for an
 * email code; both families are OtpType.
 */
package com.xd.intl.account.v2.ui.otp

/** What a one-time code screen is for. */
sealed interface OtpType

sealed class PhoneOtpType : OtpType {
    data object Login : PhoneOtpType()
    data object Bind : PhoneOtpType()
    data object Unbind : PhoneOtpType()
}

sealed class EmailOtpType : OtpType {
    data object Login : EmailOtpType()
    data object Bind : EmailOtpType()
    data object Unbind : EmailOtpType()
}
