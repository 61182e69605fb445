package com.xd.share.unitybridge

import android.app.Activity
import com.tds.common.bridge.BridgeCallback

/** The global sharing service that the Unity bridge calls; each answer is a JSON string. */
interface XDGShareService {
    fun isTargetInstalled(activity: Activity, @XdgShareTarget target: Int, callback: BridgeCallback<String>?)

    /** [imageData] is the image file's bytes in Base64. */
    fun shareImageDataWithTarget(
        activity: Activity, @XdgShareTarget target: Int, imageData: String?, callback: BridgeCallback<String>?
    )

    /** [image] is the image's uri. */
    fun shareImageWithTarget(
        activity: Activity, @XdgShareTarget target: Int, image: String?, callback: BridgeCallback<String>?
    )

    fun shareUrlMessageWithTarget(
        activity: Activity, @XdgShareTarget target: Int, url: String?, message: String?,
        callback: BridgeCallback<String>?
    )

    fun shareUrlWithTarget(activity: Activity, @XdgShareTarget target: Int, url: String?, callback: BridgeCallback<String>?)
}
