package com.xd.intl.account.ui

import android.view.View

import com.xd.intl.account.R
import com.xd.intl.account.utils.TapSignInConfirmManager
import com.xd.intl.common.base.SafeNotchScreenBaseActivity

/**
 * Asks whether to go on signing in with TapTap, and gives the answer to TapSignInConfirmManager's
 * listener. Leaving the screen any other way declines.
 */
class TapTapSignInConfirmActivity : SafeNotchScreenBaseActivity() {
    override val contentLayoutResId: Int
        get() = R.layout.xd_layout_taptap_sign_in_confirm

    override fun initView(contentView: View) {
        contentView.findViewById<View>(R.id.btn_confirm)?.setOnClickListener {
            TapSignInConfirmManager.getInstance().notifySignInConfirm(true)
            finish()
        }
        contentView.findViewById<View>(R.id.iv_back)?.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            TapSignInConfirmManager.getInstance().notifySignInConfirm(false)
        }
    }
}
