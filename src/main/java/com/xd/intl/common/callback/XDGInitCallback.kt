/*
 * Reports whether init succeeded, with a failure message, or null on success.
 */
package com.xd.intl.common.callback

interface XDGInitCallback {
    fun initCallback(isSuccess: Boolean, message: String?)
}
