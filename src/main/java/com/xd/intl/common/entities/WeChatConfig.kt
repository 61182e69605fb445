/*
 * The WeChat app id from the game's config, possibly null.
 */
package com.xd.intl.common.entities

class WeChatConfig(@JvmField val appId: String?)
