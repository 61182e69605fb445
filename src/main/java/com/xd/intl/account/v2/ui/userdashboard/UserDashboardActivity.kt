/*
 * Shows an account info web page. On setup the view model is asked for a session code, and the
 * states it emits drive a loading indicator, an error view or the page load. When a code arrives,
 * a script is built that writes the client, device and locale values and the code into the page's
 * bridge environment. The page URL is the base host plus a fixed path, with the intent's role info
 * as query parameters. The web client runs that script only on pages whose scheme, host and port
 * match the base host, and onDestroy clears the view model and every subscription.
 */
package com.xd.intl.account.v2.ui.userdashboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.xd.intl.account.v2.entity.RoleInfo
import com.xd.intl.account.v2.entity.toQueryParameterMap
import com.xd.intl.common.base.gone
import com.xd.intl.common.base.visible
import com.xd.intl.common.net.HostManager
import com.xd.intl.common.ui.XDWebViewActivity
import com.xd.intl.common.utils.CurrentSessionDataManager
import com.xd.intl.common.utils.DeviceUtils
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.JsWebViewClientDelegate
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.WebViewConfigImpl
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.widget.TDSToastManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.Locale

internal class UserDashboardActivity : XDWebViewActivity() {

    companion object {
        const val TAG = "UserDashboardActivity"

        private const val EXTRA_ROLE_INFO = "extra_role_info"

        private const val URL_PATH = "personal-info"

        private const val BASE_URL = "https://accounts.sample-publisher.example"

        /**
         * roleInfo is optional; without it, the page URL carries no query parameters.
         */
        fun launchActivity(context: Context, roleInfo: RoleInfo?) {
            val intent = Intent(context, UserDashboardActivity::class.java)
            roleInfo?.let {
                intent.putExtra(EXTRA_ROLE_INFO, it)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Holds the view-state and bridge subscriptions made in addViewStateObserver, and is cleared
     * in onDestroy.
     */
    private val disposable = CompositeDisposable()

    private val jsDelegate: WebViewConfigImpl by lazy {
        object : WebViewConfigImpl(this@UserDashboardActivity) {}
    }

    /**
     * Null until the view model delivers a code, so a page that starts earlier gets no script.
     * Once set, it is kept for later loads on the dashboard host.
     */
    private var authCodeJs: String? = null

    private val mViewModel: UserDashboardViewModel by lazy {
        UserDashboardViewModel()
    }

    /**
     * Hides the error view and asks for a new code. The view model drops a LoadData that arrives
     * within a second of the last one it let through.
     */
    override fun errorReload() {
        llErrorView?.gone()
        mViewModel.onAction(UserDashboardAction.LoadData)
    }

    override fun initView() {
        super.initView()

        webView?.let {
            jsDelegate.configure(it, object : JsWebViewClientDelegate() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    TDSToastManager.instance().showLoading(this@UserDashboardActivity)

                    // Runs the script when a matching page starts. onPageFinished runs it again
                    // through loadUrl, so each dashboard load receives it twice.
                    authCodeJs?.takeIf { isDashboardUrl(url) }?.let {
                        view?.evaluateJavascript(it) { value ->
                            TDSLogger.i("evaluate value: $value")
                        }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    TDSToastManager.instance().dismiss()
                    llErrorView?.gone()
                    authCodeJs?.takeIf { isDashboardUrl(url) }?.let {
                        view?.loadUrl(it)
                    }
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)

                    TDSToastManager.instance().dismiss()
                    // Replaces the loading indicator with the error view; errorReload hides it
                    // again.
                    llErrorView?.visible()
                }
            })
        }

        // The observer is attached before LoadData is sent. The behavior subject would replay only
        // the latest state to a late subscriber.
        addViewStateObserver()

        mViewModel.onAction(UserDashboardAction.LoadData)
    }

    private fun addViewStateObserver() {
        // States are handled on the main thread because every branch touches views.
        disposable.add(mViewModel.viewStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        is UserDashboardViewState.Loading -> {
                            if (it.isLoading) {
                                TDSToastManager.instance().showLoading(this)
                            } else {
                                TDSToastManager.instance().dismiss()
                            }
                        }
                        is UserDashboardViewState.Error -> {
                            // Falls back to the bundled retry message when the error has no text.
                            ToastUtils.showShort(this, it.errorMsg ?: getString(com.xd.intl.common.R.string.tds_network_error_retry))
                            llErrorView?.visible()
                        }
                        is UserDashboardViewState.LoadTokenSessionWeb -> {
                            // A null code becomes an empty string inside the script, and the page
                            // still loads.
                            this.authCodeJs = generateAuthCodeJs(it.authCode ?: "")
                            loadTokenSessionWeb()
                        }
                    }
                }
        )

        disposable.add(jsDelegate.getJsDataSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    handleJsCallbackData(it)
                })
    }

    private fun loadTokenSessionWeb() {
        // path replaces any path of the base. For example, a parameter map {server=1} gives the
        // base host followed by /personal-info?server=1.
        val urlBuilder = Uri.parse(HostManager.getReplacedHost(BASE_URL))
                .buildUpon()
                .path(URL_PATH)

        val roleInfo = intent.getParcelableExtra<RoleInfo?>(EXTRA_ROLE_INFO)
        roleInfo?.run {
            val params = this.toQueryParameterMap()
            params?.let {
                for (param in params) {
                    urlBuilder.appendQueryParameter(param.key, param.value)
                }
            }
        }
        val targetUrl = urlBuilder.build().toString()

        // The full URL, role parameters included, is logged only in debuggable builds.
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("loadTokenSessionWeb: targetUrl = $targetUrl")
        }

        webView?.loadUrl(targetUrl)
    }

    // Builds the script that passes session and environment data to the page's JS bridge.
    private fun generateAuthCodeJs(authCode: String) : String {
        // The javascript: prefix lets the string serve as a URL for loadUrl. Under
        // evaluateJavascript the prefix parses as a statement label before an empty statement, so
        // both paths run the same function.
        return "javascript:;(function (window) {\n" +
                "  window._xd_jsbridge.env.clientId = '${XDConfigManager.getInstance().xdClientId}';\n" +
                "  window._xd_jsbridge.env.authCode = '$authCode';\n" +
                "  window._xd_jsbridge.env.platform = 'Android';\n" +
                "  window._xd_jsbridge.env.deviceId = '${CurrentSessionDataManager.getInstance().guestUniqueID}';\n" +
                "  window._xd_jsbridge.env.os = 'Android';\n" +
                "  window._xd_jsbridge.env.appVersion = '${DeviceUtils.getPackageVersion(this)}';\n" +
                "  window._xd_jsbridge.env.language = '${Locale.getDefault().language}';\n" +
                "  window._xd_jsbridge.env.sdkLang = '${Res.getLang()}';\n" +
                "  window._xd_jsbridge.env.sdkVer = '6.23.7';\n" +
                "})(window);"
    }

    /**
     * Compares the origin only, ignoring path and query. Uri.getPort gives -1 when no port is
     * written, so a URL with an explicit :443 does not match a base that has none.
     */
    private fun isDashboardUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val base = Uri.parse(HostManager.getReplacedHost(BASE_URL))
        val target = Uri.parse(url)
        return base.scheme.equals(target.scheme, ignoreCase = true) &&
                base.host.equals(target.host, ignoreCase = true) &&
                base.port == target.port
    }

    private fun handleJsCallbackData(jsonObj: JSONObject) {

    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the view model's action stream and any request in flight, then this screen's
        // subscriptions, so no state reaches destroyed views.
        mViewModel.clear()
        disposable.clear()
    }

}
