package com.xd.intl.common.callback

import com.xd.intl.common.base.XDGError

/** The captcha's result for the scene, or an error. */
interface XDGCaptchaResultCallback {
    fun onCaptchaResult(result: String?, error: XDGError?)
}
