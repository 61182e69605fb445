/*
 * Shows one web page in a titled screen: start builds the intent with url and title extras, and
 * onCreate inflates the layout, lets initView bind views and set up the WebView, then loads the
 * url. A main-frame load error reveals the error view, and touching it hides that view and
 * reloads. Subclasses may override initView and errorReload and use the protected views; the
 * WebView is destroyed with the screen.
 */
package com.xd.intl.common.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.xd.intl.common.R
import com.xd.intl.common.base.gone
import com.xd.intl.common.base.visible

/**
 * The SDK's web screen: shows the page of the url extra under a title, and an error view that
 * reloads the page when touched.
 */
open class XDWebViewActivity : Activity() {
    protected var webView: WebView? = null
    protected var llErrorView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xd_activity_web_view)
        initView()
        // Loaded after initView, so a subclass's set-up of the WebView applies to the page.
        intent.getStringExtra(EXTRA_URL)?.let { webView?.loadUrl(it) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun initView() {
        webView = findViewById(R.id.web_view)
        llErrorView = findViewById(R.id.ll_error_view)
        // A missing title extra leaves the title empty.
        findViewById<TextView>(R.id.tv_title)?.text = intent.getStringExtra(EXTRA_TITLE)
        llErrorView?.setOnClickListener { errorReload() }
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A null request counts as main-frame; errors of subresources such as images leave
                // the page shown.
                if (request?.isForMainFrame != false) llErrorView?.visible()
            }
        }
    }

    open fun errorReload() {
        llErrorView?.gone()
        webView?.reload()
    }

    override fun onDestroy() {
        webView?.destroy()
        // Cleared so no later call reaches the destroyed WebView.
        webView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        @JvmStatic
        fun start(context: Context, url: String, title: String? = null) {
            val intent = Intent(context, XDWebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
            // Starting from a non-activity context, such as the application XDCommonCore passes,
            // needs NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
