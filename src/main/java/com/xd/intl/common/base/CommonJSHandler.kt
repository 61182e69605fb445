/*
 * Main-thread handler that takes JSON strings posted from any thread through
 * sendJSMethodInvokeData and passes them to a target it holds only weakly, so queued messages
 * cannot keep the target alive. A message that runs after the target has been collected is dropped
 * silently, and release removes every pending message.
 */
package com.xd.intl.common.base

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.xd.intl.common.utils.TDSLogger

import java.lang.ref.WeakReference

class CommonJSHandler<T : ICommonMessageHandler>(reference: T) :
    Handler(Looper.getMainLooper()) {
    private val weakReference: WeakReference<T?>

    init {
        weakReference = WeakReference<T?>(reference)
    }

    override fun handleMessage(msg: Message) {
        val target: T? = weakReference.get()
        if (target != null) {
            when (msg.what) {
                MSG_WHAT -> try {
                    // An obj that is not a String arrives as null; any exception thrown by the
                    // target is logged, not rethrown.
                    target.onJSJsonDataCall(msg.obj as? String)
                } catch (e: Exception) {
                    TDSLogger.e("call Message result error: " + e.message)
                }

                else -> TDSLogger.w("handle js Message: unknown message what = " + msg.what)
            }
        }
    }

    fun release() {
        removeCallbacksAndMessages(null)
    }

    fun sendJSMethodInvokeData(jsonStr: String?) {
        val message = Message.obtain()
        message.what = MSG_WHAT
        message.obj = jsonStr
        sendMessage(message)
    }

    companion object {
        private const val MSG_WHAT = 1
    }
}
