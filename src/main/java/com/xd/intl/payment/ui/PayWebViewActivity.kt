/*
 * Runs a web pay page inside the SDK's web screen and turns its outcome into exactly one callback.
 * start stores the callback in the companion and then launches the activity. initView subscribes
 * to the page's bridge messages, and onDestroy disposes that subscription and reports a cancel.
 * answer clears the stored callback before calling it, so only the first outcome is delivered: a
 * page message is followed by finish and then onDestroy, and the cancel from onDestroy is dropped.
 */
package com.xd.intl.payment.ui

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.xd.intl.common.base.visible
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.JsWebViewClientDelegate
import com.xd.intl.common.utils.WebViewConfigImpl
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import io.reactivex.disposables.Disposable

/**
 * The web pay page in the SDK's web screen. The page's message `{"code": 0, "msg": "..."}` to
 * XDJSBridge.postMessage answers the payment and closes the screen; closing it first is a cancel.
 */
class PayWebViewActivity : XDWebViewActivity() {
    private var jsMessages: Disposable? = null

    override fun initView() {
        super.initView()
        val config = object : WebViewConfigImpl(this@PayWebViewActivity) {}
        webView?.let {
            config.configure(it, object : JsWebViewClientDelegate() {
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    llErrorView?.visible()
                }
            })
        }
        // A message without a code reports -1, which counts as a failure.
        jsMessages = config.getJsDataSubject().subscribe { message ->
            answer(XDGPaymentResult(message.optInt("code", -1), message.optString("msg")), message.toString())
            finish()
        }
    }

    override fun onDestroy() {
        jsMessages?.dispose()
        answer(XDGPaymentResult(XDGPaymentResult.CANCEL, "web pay closed"), null)
        super.onDestroy()
    }

    companion object {
        /**
         * Only one pending callback is held at a time; a second start replaces an unanswered one,
         * which then hears nothing.
         */
        private var callback: XDGPaymentCallback<Any>? = null

        private fun answer(result: XDGPaymentResult, data: Any?) {
            val paymentCallback = callback ?: return
            callback = null
            paymentCallback.onPaymentCallback(result, data)
        }

        fun start(activity: Activity, url: String, title: String, paymentCallback: XDGPaymentCallback<Any>) {
            callback = paymentCallback
            activity.startActivity(
                Intent(activity, PayWebViewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
