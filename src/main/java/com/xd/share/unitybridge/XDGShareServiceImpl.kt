/*
 * Implements the share bridge service by turning each bridge call into an XDGShare call and each
 * outcome into a JSON string for the bridge callback. Image data arrives as Base64 text, images as
 * URI strings, and URLs with optional message text. Every share call routes its outcome through
 * createShareCallback, which maps failure, success and cancel to fixed JSON shapes.
 */
package com.xd.share.unitybridge

import android.app.Activity
import android.net.Uri
import android.util.Base64
import com.tds.common.bridge.BridgeCallback
import com.tds.common.bridge.utils.BridgeJsonHelper
import com.xd.share.XDGShare
import com.xd.share.callback.XDGShareCallback
import java.util.Collections

internal class XDGShareServiceImpl : XDGShareService {

    override fun isTargetInstalled(
        activity: Activity, @XdgShareTarget target: Int,
        callback: BridgeCallback<String>?
    ) {
        // Reports installation as {"success": true} or {"success": false}; when callback is null
        // the safe call skips the whole expression, so isTargetInstalled is not run at all.
        callback?.onResult(
            BridgeJsonHelper.object2JsonString(
                Collections.singletonMap<String, Any>(
                    "success",
                    XDGShare.isTargetInstalled(activity, target)
                )
            )
        )
    }

    override fun shareImageDataWithTarget(
        activity: Activity,
        @XdgShareTarget target: Int,
        imageData: String?,
        callback: BridgeCallback<String>?
    ) {
        var data: ByteArray? = null
        // Null, empty or undecodable Base64 leaves data null, and share is still called with that
        // null array; the catch absorbs the exception Base64.decode throws on bad input.
        if (!imageData.isNullOrEmpty()) {
            data = try {
                Base64.decode(imageData, Base64.DEFAULT)
            } catch (e: Exception) {
                null
            }
        }

        XDGShare.share(activity, target, data, createShareCallback(callback))
    }

    override fun shareImageWithTarget(
        activity: Activity,
        @XdgShareTarget target: Int,
        image: String?,
        callback: BridgeCallback<String>?
    ) {
        XDGShare.share(activity, target, Uri.parse(image), createShareCallback(callback))
    }

    override fun shareUrlMessageWithTarget(
        activity: Activity,
        @XdgShareTarget target: Int,
        url: String?,
        message: String?,
        callback: BridgeCallback<String>?
    ) {
        XDGShare.share(activity, target, url, message, createShareCallback(callback))
    }

    override fun shareUrlWithTarget(
        activity: Activity,
        @XdgShareTarget target: Int,
        url: String?,
        callback: BridgeCallback<String>?
    ) {
        XDGShare.share(activity, target, url, createShareCallback(callback))
    }

    /**
     * A null bridge callback gives XDGShare no listener. Otherwise failure becomes
     * {"error":{"code":-1,"errorMsg":"error :reason"}}, success {"success":true} and cancel
     * {"success":false}, so a caller tells cancel from failure by the key, not by the success
     * value alone.
     */
    private fun createShareCallback(callback: BridgeCallback<String>?): XDGShareCallback? {
        if (callback == null) {
            return null
        }
        return object : XDGShareCallback {
            override fun shareFailed(error: String?) {
                val map = HashMap<String, Any>(2)
                map["code"] = -1
                map["errorMsg"] = "error :$error"
                callback.onResult(
                    BridgeJsonHelper.object2JsonString(
                        Collections.singletonMap<String, Any>(
                            "error",
                            map
                        )
                    )
                )
            }

            override fun shareSuccess() {
                callback.onResult(
                    BridgeJsonHelper.object2JsonString(
                        Collections.singletonMap<String, Any>(
                            "success",
                            true
                        )
                    )
                )
            }

            override fun shareCancel() {
                callback.onResult(
                    BridgeJsonHelper.object2JsonString(
                        Collections.singletonMap<String, Any>(
                            "success",
                            false
                        )
                    )
                )
            }
        }
    }
}
