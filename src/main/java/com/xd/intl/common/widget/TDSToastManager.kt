/*
 * Keeps at most one spinner dialog. Each show first dismisses the one before, and a timeout posts
 * a dismiss on the main looper.
 */
package com.xd.intl.common.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar

import com.xd.intl.common.utils.ActivityUtils

/** The SDK's one loading indicator: a spinner over the given activity, until dismissed. */
class TDSToastManager private constructor() {
    /**
     * All timers go through this handler, so that dismiss can cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var loading: Dialog? = null

    fun showLoading(activity: Activity?) {
        showLoading(activity, 0)
    }

    /** With a timeout in milliseconds, the spinner goes away by itself after it. */
    fun showLoading(activity: Activity?, timeout: Int) {
        // Dismissing first keeps a single dialog, and it also cancels the previous call's timer,
        // which would otherwise close this new spinner.
        dismiss()
        if (!ActivityUtils.isActivityAlive(activity)) return
        loading = Dialog(activity!!).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
        // A timeout of 0 or less leaves the spinner up until dismiss is called. For example, 3000
        // closes it after three seconds.
        if (timeout > 0) {
            handler.postDelayed({ dismiss() }, timeout.toLong())
        }
    }

    fun dismiss() {
        handler.removeCallbacksAndMessages(null)
        loading?.let {
            // It reads the activity from ownerActivity, else from the dialog's context. A dialog
            // whose activity is gone is not dismissed, only forgotten.
            if (it.isShowing && ActivityUtils.isActivityAlive(it.ownerActivity ?: it.context as? Activity)) {
                it.dismiss()
            }
        }
        loading = null
    }

    companion object {
        private val INSTANCE = TDSToastManager()

        @JvmStatic
        fun instance(): TDSToastManager = INSTANCE
    }
}
