// Stand-in for the TapTap sign-in SDK (the maker's own, not fetched): TapLoginHelper, AccessToken, AccountGlobalError, LoginManager.
package com.taptap.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.tds.common.utils.TapGameUtil
import org.json.JSONObject
import java.util.UUID

/**
 * Answers each sign-in on the main thread, as the sign-in screen would: with a token whose scopes
 * are the permissions asked for, unless a test's own call said the next one is canceled or fails.
 * Without the TapTap app, a game's phone sign-in registered with TapPhoneLoginManager takes over.
 */
object TapLoginHelper {
    interface TapLoginResultCallback {
        fun onLoginSuccess(tapAccessToken: AccessToken?)
        fun onLoginCancel()
        fun onLoginError(throwable: AccountGlobalError?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: TapLoginResultCallback? = null
    private var nextAnswer: ((TapLoginResultCallback) -> Unit)? = null

    @JvmStatic
    fun registerLoginCallback(callback: TapLoginResultCallback) {
        this.callback = callback
    }

    @JvmStatic
    fun unregisterLoginCallback() {
        callback = null
    }

    @JvmStatic
    fun cancelNextLogin() {
        nextAnswer = { it.onLoginCancel() }
    }

    @JvmStatic
    fun failNextLogin(error: AccountGlobalError) {
        nextAnswer = { it.onLoginError(error) }
    }

    @JvmStatic
    fun startTapLogin(activity: Activity, vararg permissions: String) {
        val answer = nextAnswer ?: { it.onLoginSuccess(AccessToken.grant(permissions)) }
        nextAnswer = null
        handler.post {
            if (TapGameUtil.isTapTapInstalled(activity) || !TapPhoneLoginManager.getInstance().handOff(permissions)) {
                callback?.let(answer)
            }
        }
    }

    internal fun answer(answer: (TapLoginResultCallback) -> Unit) {
        handler.post { callback?.let(answer) }
    }
}

class AccessToken(val kid: String?, val mac_key: String?, val scopeSet: Set<String>) {
    companion object {
        internal fun grant(scopes: Array<out String>) =
            AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(), scopes.toSet())
    }
}

class AccountGlobalError(val code: Int, val message: String?) {
    fun toJsonString(): String = JSONObject().put("code", code).put("message", message).toString()
}

class LoginManager private constructor() {
    var isPreApproved: Boolean = false

    companion object {
        private val INSTANCE = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = INSTANCE
    }
}
