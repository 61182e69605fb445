/*
 * Every TDSWebView runs JavaScript and DOM storage from construction. Setting a delegate installs
 * a new chrome client and a new page client, which replace any set before and route title,
 * navigation, finish, error and history events to that delegate with nulls turned into empty
 * strings.
 */
package com.xd.intl.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebView with JavaScript on that tells its page's events to a [TDSWebViewClientDelegate]. */
@SuppressLint("SetJavaScriptEnabled")
class TDSWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun setWebViewClientDelegate(delegate: TDSWebViewClientDelegate) {
        // Page titles come only through WebChromeClient, so a chrome client is set alongside the
        // page client.
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                delegate.onReceivedTitle(title ?: "")
            }
        }
        webViewClient = object : WebViewClient() {
            // The delegate decides: true keeps the WebView from loading the URL, and false lets it
            // load. A request without a URL reaches the delegate as "".
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                delegate.shouldOverrideUrlLoading(request?.url?.toString() ?: "")

            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs for every finished page load; the URL is not passed on.
                delegate.onPageLoadingCompleted()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Errors for a subresource such as an image are ignored. Only the main frame, or a
                // request that is unknown, shows the error view.
                if (request?.isForMainFrame != false) delegate.showErrorView()
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                // A null URL is passed as "".
                delegate.doUpdateVisitedHistory(url ?: "", isReload)
            }
        }
    }

    /** What a screen does as its page loads. */
    interface TDSWebViewClientDelegate {
        fun onReceivedTitle(title: String)

        /**
         * Called only for main-frame failures, and possibly more than once for one page.
         */
        fun showErrorView()

        /**
         * The return value goes straight back to WebView as the answer to whether it should skip
         * loading the URL.
         */
        fun shouldOverrideUrlLoading(url: String): Boolean

        fun onPageLoadingCompleted()

        fun doUpdateVisitedHistory(url: String, isReload: Boolean)
    }

    /**
     * setWebContentsDebuggingEnabled is process-wide and applies to every WebView, not just this
     * class.
     */
    companion object {
        /** WebView's own switch, reachable through this class from Kotlin. */
        fun setWebContentsDebuggingEnabled(enabled: Boolean) = WebView.setWebContentsDebuggingEnabled(enabled)
    }
}
