/*
 * Checks for the Facebook and LINE apps and shares to them. Each public share overload packs its
 * content, with its share-type code, into a ShareHolder inside a ShareTask. The private share
 * rejects any target without a known package; otherwise it adds a ShareFragment to the activity to
 * run the task. The callback hears from that fragment, or is called at once when the input is
 * rejected.
 */
package com.xd.share

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import com.xd.share.callback.XDGShareCallback
import com.xd.share.model.ShareFragment
import com.xd.share.model.ShareHolder
import com.xd.share.model.ShareTask
import com.xd.share.unitybridge.XdgShareTarget

/** Global sharing to Facebook and LINE. */
object XDGShare {
    /**
     * These share-type codes go into ShareHolder.shareType; each matches the fields its overload
     * fills.
     */
    private const val SHARE_TYPE_URL = 1
    private const val SHARE_TYPE_BITMAP = 2
    private const val SHARE_TYPE_URL_MESSAGE = 3
    private const val SHARE_TYPE_IMAGE_URI = 4

    /**
     * Maps a target to its app package; a null result marks an unsupported target, which both
     * isTargetInstalled and share check for.
     */
    private fun packageOf(target: Int): String? = when (target) {
        XdgShareTarget.FACEBOOK -> "com.facebook.katana"
        XdgShareTarget.LINE -> "jp.naver.line.android"
        else -> null
    }

    /** Whether the target's app is installed; false for an unknown target. */
    fun isTargetInstalled(activity: Activity, @XdgShareTarget target: Int): Boolean {
        val packageName = packageOf(target) ?: return false
        return try {
            // Flag 0 asks for no extra package info; a missing package throws
            // NameNotFoundException, which is read as not installed.
            activity.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Shares an image given as the bytes of its file; bytes that are no image fail. */
    fun share(activity: Activity, @XdgShareTarget target: Int, imageData: ByteArray?, callback: XDGShareCallback?) {
        // Null input and undecodable bytes both end up here as a null bitmap.
        val bitmap = imageData?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap == null) {
            callback?.shareFailed("share image data is no image.")
            return
        }
        share(activity, ShareTask(target, ShareHolder(SHARE_TYPE_BITMAP, bitmap = listOf(bitmap)), callback))
    }

    fun share(activity: Activity, @XdgShareTarget target: Int, imageUri: Uri?, callback: XDGShareCallback?) {
        share(activity, ShareTask(target, ShareHolder(SHARE_TYPE_IMAGE_URI, imageUri = imageUri), callback))
    }

    fun share(
        activity: Activity, @XdgShareTarget target: Int, url: String?, message: String?, callback: XDGShareCallback?
    ) {
        val holder = ShareHolder(SHARE_TYPE_URL_MESSAGE, linkUrlString = url, message = message)
        share(activity, ShareTask(target, holder, callback))
    }

    fun share(activity: Activity, @XdgShareTarget target: Int, url: String?, callback: XDGShareCallback?) {
        share(activity, ShareTask(target, ShareHolder(SHARE_TYPE_URL, linkUrlString = url), callback))
    }

    private fun share(activity: Activity, task: ShareTask) {
        if (packageOf(task.target) == null) {
            task.callback?.shareFailed("unsupported share target: ${task.target}")
            return
        }
        // commitAllowingStateLoss lets the share start even after the activity has saved its
        // state.
        activity.fragmentManager.beginTransaction()
            .add(ShareFragment.newInstance(task), ShareFragment.TAG)
            .commitAllowingStateLoss()
    }
}
