/*
 * Subclasses supply the rest of ICommonMessageHandler, and configure must run before the page
 * loads so that the bridge and client are in place. Each message the page posts goes through the
 * handler to onJSJsonDataCall, which emits the ones that parse as a JSON object.
 */
package com.xd.intl.common.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.xd.intl.common.base.CommonJSHandler
import com.xd.intl.common.base.ICommonMessageHandler

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.json.JSONObject

/**
 * Sets up a web screen's WebView: its page events go to a JsWebViewClientDelegate, and the page's
 * messages to the JS interface `XDJSBridge.postMessage(json)` reach getJsDataSubject() on the main
 * thread, through CommonJSHandler.
 */
abstract class WebViewConfigImpl(private val activity: Activity) : ICommonMessageHandler {
    /**
     * The handler is given this object, so its message calls come back into onJSJsonDataCall.
     */
    private val jsHandler = CommonJSHandler(this)
    /**
     * A PublishSubject replays nothing: a subscriber gets only the messages that arrive after it
     * subscribes.
     */
    private val jsDataSubject = PublishSubject.create<JSONObject>()

    fun getJsDataSubject(): Observable<JSONObject> = jsDataSubject

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun configure(webView: WebView, delegate: JsWebViewClientDelegate) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // WebView calls JavaScript interface methods on its own background thread, not on the main
        // thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(json: String?) {
                jsHandler.sendJSMethodInvokeData(json)
            }
        }, JS_INTERFACE)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                delegate.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                delegate.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // An unknown request counts as the main frame; a failed image or script does not
                // report an error.
                if (request?.isForMainFrame != false) {
                    // -1 stands for a missing error object.
                    delegate.onReceivedError(view, error?.errorCode ?: -1, error?.description?.toString(),
                        request?.url?.toString())
                }
            }
        }
    }

    override fun onJSJsonDataCall(jsonStr: String?) {
        // Once the activity is destroyed, the handler is released and the message is dropped.
        if (activity.isDestroyed) {
            jsHandler.release()
            return
        }
        try {
            // A null message returns without emitting. A string that is not a JSON object, such as
            // "[1]", throws and is logged.
            jsDataSubject.onNext(JSONObject(jsonStr ?: return))
        } catch (e: Exception) {
            TDSLogger.w("js message is no JSON: $jsonStr")
        }
    }

    companion object {
        const val JS_INTERFACE = "XDJSBridge"
    }
}
