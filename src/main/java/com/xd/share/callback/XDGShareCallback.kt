package com.xd.share.callback

/** The outcome of one share: exactly one of these is called. */
interface XDGShareCallback {
    fun shareSuccess()
    fun shareFailed(error: String?)
    fun shareCancel()
}
