// Stand-in for the Weibo SDK's API (com.sina.weibo.sdk, not served): registers an app key, reports
// Weibo installed from the package manager, records each share and answers it through the
// sharing activity's result.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.share.WbShareCallback

interface SdkListener {
    fun onInitSuccess()
    fun onInitFailure(e: Exception)
}

interface IWBAPI {
    fun registerApp(context: Context, authInfo: AuthInfo, listener: SdkListener)
    fun isWBAppInstalled(): Boolean
    fun shareMessage(activity: Activity, message: WeiboMultiMessage?, clientOnly: Boolean)
    fun doResultIntent(data: Intent?, callback: WbShareCallback)
}

object WBAPIFactory {
    const val WEIBO_PACKAGE = "com.sina.weibo"
    const val REQUEST_SHARE = 5102
    const val CANCEL = "cancel"
    private const val KEY_ANSWER = "answer"

    /** Each message handed to Weibo. */
    @JvmStatic
    val shares = mutableListOf<WeiboMultiMessage?>()

    /** Weibo's answer to the next share: null for success, CANCEL, or an error message. */
    @JvmStatic
    var nextAnswer: String? = null

    @JvmStatic
    fun createWBAPI(context: Context): IWBAPI = Api(context.applicationContext)

    private class Api(val context: Context) : IWBAPI {
        var appKey: String? = null

        /** Succeeds for a non-empty app key. */
        override fun registerApp(context: Context, authInfo: AuthInfo, listener: SdkListener) {
            if (authInfo.appKey.isNullOrEmpty()) {
                listener.onInitFailure(IllegalArgumentException("empty app key"))
                return
            }
            appKey = authInfo.appKey
            listener.onInitSuccess()
        }

        override fun isWBAppInstalled(): Boolean = try {
            context.packageManager.getPackageInfo(WEIBO_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        override fun shareMessage(activity: Activity, message: WeiboMultiMessage?, clientOnly: Boolean) {
            shares.add(message)
            val data = Intent().putExtra(KEY_ANSWER, nextAnswer ?: "")
            nextAnswer = null
            // Weibo is never opened: the answer goes straight to the activity's own
            // onActivityResult on the main thread, with REQUEST_SHARE and RESULT_OK even for a
            // cancel or an error, and clientOnly is ignored.
            Handler(Looper.getMainLooper()).post {
                Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                    .apply { isAccessible = true }.invoke(activity, REQUEST_SHARE, Activity.RESULT_OK, data)
            }
        }

        override fun doResultIntent(data: Intent?, callback: WbShareCallback) {
            when (val answer = data?.getStringExtra(KEY_ANSWER) ?: return) {
                "" -> callback.onComplete()
                CANCEL -> callback.onCancel()
                else -> callback.onError(UiError(-1, answer, null))
            }
        }
    }
}
