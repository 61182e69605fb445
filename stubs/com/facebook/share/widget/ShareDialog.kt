// Stand-in for Facebook's ShareDialog (its share SDK is not served whole here).
package com.facebook.share.widget

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent

/**
 * show() starts the share screen for a result, with the content as the text of [EXTRA_CONTENT].
 * Its result, handed to the CallbackManager, answers the registered callback: RESULT_OK is a
 * success (an error when the data holds [EXTRA_ERROR]); any other code a cancel.
 */
class ShareDialog(private val fragment: Fragment) {
    enum class Mode { AUTOMATIC }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        (callbackManager as CallbackManagerImpl).registerCallback(REQUEST_CODE) { resultCode, data ->
            val error = data?.getStringExtra(EXTRA_ERROR)
            when {
                resultCode != Activity.RESULT_OK -> callback.onCancel()
                error != null -> callback.onError(FacebookException(error))
                else -> callback.onSuccess(Sharer.Result(data?.getStringExtra(EXTRA_POST_ID)))
            }
        }
    }

    fun show(content: ShareContent, mode: Mode) {
        val intent = Intent(ACTION_SHARE).putExtra(EXTRA_CONTENT, content.toString())
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 0xface
        const val ACTION_SHARE = "com.facebook.share.SHARE"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_ERROR = "error"
        const val EXTRA_POST_ID = "post_id"
    }
}
