/*
 * A confirm dialog in which the confirm button, the back arrow and the back press all go through
 * answer. answer dismisses the dialog and passes the choice, at most once, to the listener given
 * to newInstance.
 */
package com.xd.intl.account.ui

import android.view.View

import com.xd.intl.account.R
import com.xd.intl.account.callback.SignInConfirmListener
import com.xd.intl.common.base.BaseDialogFragment

/** Asks whether to sign in with TapTap; back and the back arrow decline. */
class TapTapSignInConfirmDialogFragment : BaseDialogFragment() {
    private var listener: SignInConfirmListener? = null

    override val layoutResId: Int
        get() = R.layout.xd_layout_taptap_sign_in_confirm

    override fun initView(view: View) {
        view.findViewById<View>(R.id.btn_confirm)?.setOnClickListener { answer(true) }
        view.findViewById<View>(R.id.iv_back)?.setOnClickListener { answer(false) }
    }

    override fun onDialogBackPressed() {
        answer(false)
    }

    private fun answer(confirmed: Boolean) {
        dismissAllowingStateLoss()
        // The listener is cleared before it is called. A second tap or back press while the dialog
        // is closing then finds null and does nothing.
        val listener = listener ?: return
        this.listener = null
        if (confirmed) listener.onConfirm() else listener.onCancel()
    }

    companion object {
        fun newInstance(listener: SignInConfirmListener): TapTapSignInConfirmDialogFragment =
            TapTapSignInConfirmDialogFragment().also { it.listener = listener }
    }
}
