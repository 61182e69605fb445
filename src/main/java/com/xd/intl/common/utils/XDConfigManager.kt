/*
 * A single process-wide holder whose fields other code sets and reads. Until they are set, the
 * defaults are null, false and an empty list.
 */
package com.xd.intl.common.utils

import com.xd.intl.common.entities.QQConfig
import com.xd.intl.common.entities.WeChatConfig
import com.xd.intl.common.entities.WeiBoConfig

/** The game's configuration, as the SDK read it at init. */
class XDConfigManager private constructor() {
    var xdClientId: String? = null
    var isRegionTypeCN: Boolean = false
    var qqConfig: QQConfig? = null
    var weChatConfig: WeChatConfig? = null
    var weiBoConfig: WeiBoConfig? = null
    /**
     * Never null: no permissions is an empty list.
     */
    var tapPermissions: List<String> = emptyList()

    companion object {
        private val INSTANCE = XDConfigManager()

        @JvmStatic
        fun getInstance(): XDConfigManager = INSTANCE
    }
}
