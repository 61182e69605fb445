package com.xd.share.model

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.xd.intl.common.utils.TDSLogger
import com.xd.share.callback.XDGShareCallback
import com.xd.share.impl.FacebookShareTaskImpl
import com.xd.share.impl.LineShareTaskImpl
import com.xd.share.unitybridge.XdgShareTarget

/**
 * Headless fragment that runs one ShareTask on its target's IShareTask, hands its activity results
 * to that task, and on the outcome releases the task and removes itself.
 */
class ShareFragment : Fragment() {

    private var shareTask: ShareTask? = null
    private var task: IShareTask? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        task?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fragment that the framework rebuilds through the no-arg constructor has no task.
        val shareTask = shareTask
        if (shareTask == null) {
            TDSLogger.w("unexpected error, Share Fragment has been created without a share task")
            dismiss()
            return
        }
        val callback = object : XDGShareCallback {
            override fun shareSuccess() {
                shareTask.callback?.shareSuccess()
                dismiss()
            }

            override fun shareFailed(error: String?) {
                shareTask.callback?.shareFailed(error)
                dismiss()
            }

            override fun shareCancel() {
                shareTask.callback?.shareCancel()
                dismiss()
            }
        }
        task = if (shareTask.target == XdgShareTarget.FACEBOOK) {
            FacebookShareTaskImpl(this, callback)
        } else {
            LineShareTaskImpl(this, callback)
        }
        // Facebook's task builds its dialog on a later pass of the main loop: share after it.
        Handler(Looper.getMainLooper()).post { task?.share(shareTask) }
    }

    private fun dismiss() {
        task?.release()
        task = null
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "ShareFragment"

        fun newInstance(shareTask: ShareTask): ShareFragment {
            val fragment = ShareFragment()
            fragment.shareTask = shareTask
            return fragment
        }
    }
}
