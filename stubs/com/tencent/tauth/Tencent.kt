// Stand-in for the QQ open SDK (com.tencent.tauth, not served): reports QQ installed from the
// package manager, records each share and answers it through the sharing activity's result.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError)
    fun onCancel()
    fun onWarning(code: Int)
}

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?, @JvmField val errorDetail: String?)

class Tencent private constructor(val appId: String?, val authorities: String?) {

    fun isQQInstalled(context: Context): Boolean = installed ?: try {
        context.packageManager.getPackageInfo(QQ_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }.also { installed = it }

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) = share(activity, "shareToQQ", params)

    fun publishToQzone(activity: Activity, params: Bundle, listener: IUiListener) =
        share(activity, "publishToQzone", params)

    fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener) = share(activity, "shareToQzone", params)

    /** Records the share; QQ's answer (the one a test picked, else success) comes back as the activity's result. */
    private fun share(activity: Activity, method: String, params: Bundle) {
        shares.add(method to Bundle(params))
        val answer = nextAnswer
        nextAnswer = null
        val resultCode = if (answer == CANCEL) Activity.RESULT_CANCELED else Activity.RESULT_OK
        val data = Intent().putExtra(KEY_ERROR, answer.takeIf { it != CANCEL })
        Handler(Looper.getMainLooper()).post {
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, REQUEST_SHARE, resultCode, data)
        }
    }

    companion object {
        const val QQ_PACKAGE = "com.tencent.mobileqq"
        const val REQUEST_SHARE = 5101
        const val CANCEL = "cancel"
        private const val KEY_ERROR = "error"
        private var installed: Boolean? = null

        @JvmStatic
        var permissionGranted = false
            private set

        /** Each share: the method called and its params. */
        @JvmStatic
        val shares = mutableListOf<Pair<String, Bundle>>()

        /** QQ's answer to the next share: null for success, CANCEL, or an error message. */
        @JvmStatic
        var nextAnswer: String? = null

        @JvmStatic
        fun createInstance(appId: String?, context: Context, authorities: String?) = Tencent(appId, authorities)

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        @JvmStatic
        fun resetQQAppInfoCache() {
            installed = null
        }

        /** Hands a share's result to the listener; false when it is not a share's result. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            if (requestCode != REQUEST_SHARE || listener == null) return false
            val error = data?.getStringExtra(KEY_ERROR)
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                error != null -> listener.onError(UiError(-1, error, null))
                else -> listener.onComplete(JSONObject().put("ret", 0))
            }
            return true
        }
    }
}
