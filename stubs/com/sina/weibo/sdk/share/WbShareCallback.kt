// Stand-in for the Weibo SDK's share listener (com.sina.weibo.sdk, not served).
package com.sina.weibo.sdk.share

import com.sina.weibo.sdk.common.UiError

interface WbShareCallback {
    fun onComplete()
    fun onError(error: UiError)
    fun onCancel()
}
