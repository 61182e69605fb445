package com.xd.intl.common.utils

import android.graphics.Bitmap
import android.webkit.WebView

/** What a web screen does as its page loads; WebViewConfigImpl forwards the WebView's events here. */
open class JsWebViewClientDelegate {
    open fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    }

    open fun onPageFinished(view: WebView?, url: String?) {
    }

    open fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
    }
}
