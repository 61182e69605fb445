// Stand-in for the TDS bridge's JSON helper (the maker's own SDK, not fetched): writes a value as
// JSON for real, with org.json.
package com.tds.common.bridge.utils

import org.json.JSONObject

object BridgeJsonHelper {
    @JvmStatic
    fun object2JsonString(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"
}
