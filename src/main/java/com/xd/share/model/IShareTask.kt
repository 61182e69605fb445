package com.xd.share.model

import android.content.Intent

/** One target's way of sharing, run by a ShareFragment. */
interface IShareTask {
    fun share(task: ShareTask)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /** Called once the share is done; the task answers nothing after it. */
    fun release()
}
