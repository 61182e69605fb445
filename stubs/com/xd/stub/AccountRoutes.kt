// Teaches the XD API stand-in the account paths: web session codes, one-time codes, union sign-in, bind and unbind.
package com.xd.stub

import com.xd.intl.common.entities.LoginEntryType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Keeps the accounts it signed in (each a map of sign-in type to token) and the codes it sent. A
 * second code for one account within the interval needs a captcha answer (the
 * Risk-Authenticate-Sig header).
 */
object AccountRoutes {
    private const val INTERVAL = 60
    private val codes = ConcurrentHashMap<String, String>()
    private val sentAt = ConcurrentHashMap<String, Long>()
    private val accounts = mutableListOf<MutableMap<Int, String>>()
    private var current: MutableMap<Int, String>? = null

    /** The last code sent to that account, as the player reads it in the text or mail. */
    fun lastCode(account: String, unbind: Boolean = false): String? = codes[key(unbind, account)]

    fun register() {
        XDApiServer.route("/api/account/v1/session/code") { req ->
            val scope = req.param("scope") ?: return@route XDApiServer.error(400, 40000, "scope is missing")
            XDApiServer.ok(mapOf("code" to "$scope-${UUID.randomUUID()}"))
        }
        XDApiServer.route("/api/account/v1/otp/send") { sendCode(it, false, 40024) }
        XDApiServer.route("/api/account/v1/otp/send/unbind") { sendCode(it, true, 40025) }
        XDApiServer.route("/api/login/v1/union") { req ->
            val type = req.param("type")?.toIntOrNull() ?: 0
            val token = req.param("token") ?: ""
            check(type, token, req.param("secret")) ?: synchronized(this) {
                val account = accounts.firstOrNull { it[type] == token }
                    ?: mutableMapOf(type to token).also { accounts.add(it) }
                current = account
                XDApiServer.ok(mapOf("kid" to UUID.randomUUID().toString(), "macKey" to UUID.randomUUID().toString()))
            }
        }
        XDApiServer.route("/api/account/v1/bind") { req ->
            val type = req.param("type")?.toIntOrNull() ?: 0
            val token = req.param("token") ?: ""
            val account = current ?: return@route XDApiServer.error(401, 40100, "Sign in first.")
            check(type, token, req.param("secret")) ?: synchronized(this) {
                if (accounts.any { it !== account && it[type] == token }) {
                    return@route XDApiServer.error(409, 40901, "It is bound to another account.")
                }
                account[type] = token
                XDApiServer.ok(mapOf("type" to type, "status" to 1))
            }
        }
        XDApiServer.route("/api/account/v1/unbind") { req ->
            val type = req.param("type")?.toIntOrNull() ?: 0
            val account = current ?: return@route XDApiServer.error(401, 40100, "Sign in first.")
            val token = account[type] ?: return@route XDApiServer.error(400, 40000, "This way is not bound.")
            if (isCodeType(type) && codes[key(true, token)] != req.param("code")) {
                return@route XDApiServer.error(400, 40013, "The code is wrong or has expired.")
            }
            codes.remove(key(true, token))
            account.remove(type)
            XDApiServer.ok(mapOf("type" to type, "status" to 0))
        }
    }

    private fun key(unbind: Boolean, account: String) = (if (unbind) "unbind:" else "login:") + account

    private fun isCodeType(type: Int) = type == LoginEntryType.PHONE.type || type == LoginEntryType.EMAIL.type

    private fun sendCode(req: StubRequest, unbind: Boolean, riskCode: Int): StubResponse {
        val account = req.param("account")?.takeIf { it.isNotEmpty() }
            ?: return XDApiServer.error(400, 40000, "account is missing")
        val key = key(unbind, account)
        val now = System.currentTimeMillis()
        if (now - (sentAt[key] ?: 0) < INTERVAL * 1000 && req.header("Risk-Authenticate-Sig").isNullOrEmpty()) {
            return XDApiServer.error(400, riskCode, "Please show you are not a robot.",
                mapOf("captcha_scene" to if (unbind) "unbind_code" else "send_code"))
        }
        sentAt[key] = now
        codes[key] = Random.nextInt(1000000).toString().padStart(6, '0')
        return XDApiServer.ok(mapOf("interval" to INTERVAL))
    }

    /** A sign-in's proof: a one-time code sent to the account, or any secret of another type; null when right. */
    private fun check(type: Int, token: String, secret: String?): StubResponse? = when {
        type !in LoginEntryType.entries.map { it.type } || token.isEmpty() || secret.isNullOrEmpty() ->
            XDApiServer.error(400, 40000, "type, token and secret are needed")
        isCodeType(type) && codes[key(false, token)] != secret ->
            XDApiServer.error(400, 40013, "The code is wrong or has expired.")
        else -> {
            if (isCodeType(type)) codes.remove(key(false, token))
            null
        }
    }
}
