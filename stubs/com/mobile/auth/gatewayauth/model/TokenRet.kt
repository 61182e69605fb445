// Stand-in for the phone number sign-in SDK's result (Alibaba's gateway auth): its JSON form.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String? = null) {
    fun toJsonString(): String = JSONObject().put("code", code).put("msg", msg).put("token", token).toString()

    companion object {
        /** Reads a result; null or text that is no JSON object throws. */
        @JvmStatic
        fun fromJson(json: String?): TokenRet {
            val obj = JSONObject(json ?: throw IllegalArgumentException("no result"))
            return TokenRet(obj.optString("code", null), obj.optString("msg", null), obj.optString("token", null))
        }
    }
}
