// Stand-in for androidx.core's WindowInsetsCompat: wraps android.view.WindowInsets.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat(val insets: WindowInsets?) {
    object Type {
        /**
         * Needs API 30 here; androidx answers on any level.
         */
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }

    companion object {
        @JvmField
        val CONSUMED = WindowInsetsCompat(WindowInsets.CONSUMED)
    }
}
