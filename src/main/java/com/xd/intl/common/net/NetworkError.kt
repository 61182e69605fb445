package com.xd.intl.common.net

import org.json.JSONObject

import retrofit2.Response

/**
 * A failed request: its HTTP code and, read from the server's error body
 * `{"code": bizCode, "msg": "...", "data": {...}}`, the business code, message and data.
 */
class NetworkError(
    val httpCode: Int,
    val bizCode: Int,
    val errorMsg: String?,
    val errorDataMap: Map<String, Any?>?
) {
    companion object {
        fun from(response: Response<*>?): NetworkError {
            val httpCode = response?.code() ?: -1
            val body = try {
                response?.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val json = try {
                body?.let { JSONObject(it) }
            } catch (e: Exception) {
                null
            } ?: return NetworkError(httpCode, httpCode, null, null)
            val data = json.optJSONObject("data")?.let { obj ->
                obj.keys().asSequence().associateWith { key -> obj.opt(key) }
            }
            return NetworkError(
                httpCode,
                json.optInt("code", httpCode),
                if (json.has("msg")) json.optString("msg") else null,
                data
            )
        }
    }
}
