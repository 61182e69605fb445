package com.xd.intl.common.callback

import com.xd.intl.common.base.XDGError

/** One answer: the data, or an error. */
interface Callback<T> {
    fun onCallback(data: T, error: XDGError?)
}
