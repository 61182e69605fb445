/*
 * The Weibo app id from the game's config, possibly null.
 */
package com.xd.intl.common.entities

class WeiBoConfig(@JvmField val appId: String?)
