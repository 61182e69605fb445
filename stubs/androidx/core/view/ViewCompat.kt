// Stand-in for androidx.core's ViewCompat: forwards to View.setOnApplyWindowInsetsListener.
package androidx.core.view

import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View?, insets: WindowInsetsCompat?): WindowInsetsCompat
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener?) {
        // Unlike androidx, which skips this below API 21, this stub calls the platform method
        // unchecked.
        view.setOnApplyWindowInsetsListener(listener?.let {
            View.OnApplyWindowInsetsListener { v, insets ->
                it.onApplyWindowInsets(v, WindowInsetsCompat(insets)).insets ?: insets
            }
        })
    }
}
