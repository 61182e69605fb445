/*
 * The QQ app id from the game's config, possibly null.
 */
package com.xd.intl.common.entities

class QQConfig(@JvmField val appId: String?)
