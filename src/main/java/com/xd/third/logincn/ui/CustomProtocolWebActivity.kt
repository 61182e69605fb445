/*
 * Shows a web page in an in-app screen: the url and name intent extras give the address and
 * initial title, the back button walks WebView history before finishing, and the close button
 * finishes directly. A loading toast is shown while a page loads and is dismissed by the web
 * client delegate on completion or error; the error view then offers a reload through loadWebView.
 * The root container's padding follows the display rotation, adding the cached notch height on one
 * side, and is reapplied after the first layout and on configuration changes.
 */
package com.xd.third.logincn.ui

import android.content.res.Configuration
import android.graphics.Outline
import android.graphics.Rect
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xd.intl.common.base.BaseActivity
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.NotchUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.UIUtils
import com.xd.intl.common.widget.TDSToastManager
import com.xd.intl.common.widget.TDSWebView
import com.xd.third.logincn.R

/**
 * 协议页面
 */
class CustomProtocolWebActivity: BaseActivity() {

    private var llRootContainer: LinearLayout? = null
    private var titleBar: LinearLayout? = null
    private var flContentContainer: FrameLayout? = null
    private var netErrorView: LinearLayout? = null
    private var netErrorTextView: TextView? = null
    private var containerWebView: TDSWebView? = null
    private var webBackImageView: ImageView? = null
    private var webCloseImageView: ImageView? = null
    private var webTitleTextView: TextView? = null
    /**
     * -1 marks the notch height as not yet measured; getNotchBarHeight fills it on first use and
     * reuses it afterwards.
     */
    private var notchBarHeight = -1
    /**
     * Both paddings are converted to pixels lazily on first access, so dp2px runs once per
     * activity for each.
     */
    private val landscapePaddingSize: Int by lazy { UIUtils.dp2px(35f) }
    private val portraitPaddingSize: Int by lazy {
        UIUtils.dp2px(5f)
    }

    companion object {
        /**
         * Passed to showLoading as the loading toast's timeout.
         */
        private const val TIME_OUT = 30000
    }

    private fun getNotchBarHeight(): Int {
        if (notchBarHeight == -1) {
            notchBarHeight = NotchUtils.getNotchHeight(this)
        }
        return notchBarHeight
    }

    private fun loadWebView() {
        val url = intent.getStringExtra("url")
        val name = intent.getStringExtra("name")
        // A missing url leaves the page unloaded and shows no loading toast, but the title is
        // still set, to an empty string if name is missing.
        webTitleTextView?.text = name?:""
        if (url != null) {
            containerWebView?.loadUrl(url)
            TDSToastManager.instance().showLoading(this, TIME_OUT)
        }
    }

    private fun updateViewPadding(view: View?) {
        if (view == null) {
            return
        }
        // For example, in portrait with a notch height of 80 px and portraitPaddingSize of 10 px,
        // newRect is (0, 90, 0, 10); landscape rotations use landscapePaddingSize on the sides and
        // zero top and bottom.
        val oldRect = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        var newRect: Rect
        // The notch height is added to the left padding at 90 degrees, to the right at 270, to the
        // bottom at 180, and to the top otherwise. A null display falls to the top case.
        when (view.display?.rotation) {
            Surface.ROTATION_90 -> {
                newRect = Rect(landscapePaddingSize + getNotchBarHeight(), 0, landscapePaddingSize, 0)
            }
            Surface.ROTATION_270 -> {
                newRect = Rect(landscapePaddingSize, 0, landscapePaddingSize + getNotchBarHeight(), 0)
            }
            Surface.ROTATION_180 -> {
                newRect = Rect(0, portraitPaddingSize, 0, portraitPaddingSize + getNotchBarHeight())
            }
            else -> {
                newRect = Rect(0, portraitPaddingSize + getNotchBarHeight(), 0, portraitPaddingSize)
            }
        }
        // setPadding is called only when the padding differs, so repeated calls with an unchanged
        // rotation leave the view alone.
        if (oldRect != newRect) {
            view.setPadding(newRect.left, newRect.top, newRect.right, newRect.bottom)
        }
    }


    override fun getLayoutResId() = R.layout.activity_custom_protocol_web

    override fun initView() {
        llRootContainer = findViewById(R.id.ll_root_container)
        titleBar = findViewById(R.id.title_bar)
        flContentContainer = findViewById(R.id.fl_content_container)
        webBackImageView = titleBar?.findViewById(com.xd.intl.account.R.id.iv_back)
        webCloseImageView = titleBar?.findViewById(R.id.iv_close)
        webTitleTextView = titleBar?.findViewById(com.xd.intl.common.R.id.tv_title)
        // 网络异常相关
        netErrorView = findViewById(R.id.ll_error_view)
        netErrorTextView = findViewById(R.id.tv_error_tips)
        containerWebView = findViewById<TDSWebView>(R.id.containerWebView)


        // Back navigates within the page history first and closes the screen only when there is no
        // earlier page.
        webBackImageView?.setOnClickListener {
            if (containerWebView?.canGoBack()==true){
                containerWebView?.goBack()
            }else{
                finish()
            }
        }
        webCloseImageView?.setOnClickListener {
            finish()
        }
        if (EnvHelper.isLogDebuggable()){
            TDSWebView.setWebContentsDebuggingEnabled(true)
        }
        containerWebView?.setWebViewClientDelegate(object : TDSWebView.TDSWebViewClientDelegate {
            override fun onReceivedTitle(title: String) {
                // An empty page title keeps the name extra that loadWebView already showed.
                if (!TextUtils.isEmpty(title)){
                    webTitleTextView?.text = title
                }
            }

            override fun showErrorView() {
                TDSToastManager.instance().dismiss()
                netErrorView?.visibility = View.VISIBLE
            }

            override fun shouldOverrideUrlLoading(url: String): Boolean {
                return false
            }

            override fun onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss()
            }

            override fun doUpdateVisitedHistory(url: String, isReload: Boolean) {

            }

        })

        //        支持圆角
                containerWebView?.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(
                            0, 0, view.width, view.height,
                            UIUtils.dp2px(this@CustomProtocolWebActivity, 8f).toFloat()
                        )
                    }
                }
                // The outline alone does not clip; clipToOutline makes the 8 dp rounded corners
                // cut the web content.
                containerWebView?.clipToOutline = true
                containerWebView?.getSettings()?.setUseWideViewPort(true)
                // load web page
                loadWebView()
                netErrorTextView?.text = Res.getStringValue(this, "tds_network_error_retry")
                netErrorView?.visibility = View.GONE
                // Tapping the error view reloads the same intent url and hides the error view
                // again.
                netErrorView?.setOnClickListener { v ->
                    // reload url
                    loadWebView()
                    netErrorView?.visibility = View.GONE
                }
        // Posted so the padding is computed once the container is attached, when view.display can
        // be non-null and the rotation is known.
        llRootContainer?.post {
            updateViewPadding(llRootContainer)
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateViewPadding(llRootContainer)
    }

    override fun onDestroy() {
        // The WebView is destroyed and its reference dropped before super.onDestroy, so the
        // activity no longer holds it.
        containerWebView?.destroy()
        containerWebView = null
        super.onDestroy()
    }
}
