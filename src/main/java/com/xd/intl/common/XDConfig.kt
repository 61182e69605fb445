package com.xd.intl.common

import com.xd.intl.common.entities.QQConfig
import com.xd.intl.common.entities.WeChatConfig
import com.xd.intl.common.entities.WeiBoConfig

/**
 * The game's configuration: passed to XDGSDK.initWithConfig, else read from the game's assets
 * file XDConfig.json, whose keys are these names.
 */
class XDConfig(
    @JvmField var clientId: String? = null,
    /** "CN" for the China region, anything else for the global one. */
    @JvmField var regionType: String? = null,
    @JvmField var qqConfig: QQConfig? = null,
    @JvmField var weChatConfig: WeChatConfig? = null,
    @JvmField var weiBoConfig: WeiBoConfig? = null,
    @JvmField var tapPermissions: List<String>? = null,
    @JvmField var appsFlyerDevKey: String? = null
)
