package com.xd.share.model

import com.xd.share.callback.XDGShareCallback

/** One share asked for: the target app, what is shared and who hears the outcome. */
class ShareTask(val target: Int, private val holder: ShareHolder, val callback: XDGShareCallback?) {
    fun holder(): ShareHolder = holder
}
