/*
 * Listener for one request: the result, or a code and an XDGError.
 */
package com.xd.intl.common.callback

import com.xd.intl.common.base.XDGError

interface OnNetReqResultListener<T> {
    fun onSuccess(t: T)

    fun onFailure(code: Int, error: XDGError)
}
