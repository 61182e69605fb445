/*
 * Lists the refunded orders in a dialog and reports the dialog's closing once. The caller sets
 * orders and onClosed before showing it; onDismiss runs the callback and then clears it, so a
 * later dismiss calls nothing.
 */
package com.xd.intl.payment.ui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.xd.intl.common.R
import com.xd.intl.common.base.BaseDialogFragment
import com.xd.intl.payment.entities.XDGTransactionInfo

/** Tells the player which purchases were refunded; closing it answers the refund check. */
class RefundDialogFragment : BaseDialogFragment() {
    internal var orders: List<XDGTransactionInfo> = emptyList()
    internal var onClosed: (() -> Unit)? = null

    override val layoutResId: Int = R.layout.xd_dialog_payment_refund

    override fun initView(view: View) {
        // The localized tip comes first, then one line per order: the product id, then the XD
        // order id in parentheses.
        view.findViewById<TextView>(R.id.tv_refund_orders).text =
            orders.joinToString("\n", getLocalizedString(R.string.xd_payment_refund_tips) + "\n") {
                "${it.productId}  (${it.xdOrderId})"
            }
        view.findViewById<View>(R.id.btn_refund_close).setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onClosed?.invoke()
        onClosed = null
    }
}
