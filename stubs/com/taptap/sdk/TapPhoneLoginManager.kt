// Stand-in for TapTap's web sign-in hand-off to the game's own phone sign-in (the maker's SDK, not fetched).
package com.taptap.sdk

/**
 * While a game's client sign-in is registered, the web sign-in hands over to it and waits on
 * phoneLoginCallback2: continuing signs in with the permissions given (else those asked for),
 * canceling cancels the sign-in.
 */
class TapPhoneLoginManager private constructor() {
    fun interface ClientLoginCallback2 {
        fun onClientLogin(permissions: Array<String>?)
    }

    interface PhoneLoginCallback2 {
        fun continueWebLogin(token: String?, switchType: String?, vararg permissions: String)
        fun cancelLogin()
    }

    private var clientLoginCallback: ClientLoginCallback2? = null

    var phoneLoginCallback2: PhoneLoginCallback2? = null
        private set

    fun registerClientLoginCallback2(callback: ClientLoginCallback2) {
        clientLoginCallback = callback
    }

    fun removeClientLoginCallback() {
        clientLoginCallback = null
        phoneLoginCallback2 = null
    }

    internal fun handOff(permissions: Array<out String>): Boolean {
        val client = clientLoginCallback ?: return false
        phoneLoginCallback2 = object : PhoneLoginCallback2 {
            override fun continueWebLogin(token: String?, switchType: String?, vararg givenPermissions: String) {
                phoneLoginCallback2 = null
                val scopes = if (givenPermissions.isEmpty()) permissions else givenPermissions
                TapLoginHelper.answer { it.onLoginSuccess(AccessToken.grant(scopes)) }
            }

            override fun cancelLogin() {
                phoneLoginCallback2 = null
                TapLoginHelper.answer { it.onLoginCancel() }
            }
        }
        client.onClientLogin(arrayOf(*permissions))
        return true
    }

    companion object {
        private val INSTANCE = TapPhoneLoginManager()

        @JvmStatic
        fun getInstance(): TapPhoneLoginManager = INSTANCE
    }
}
