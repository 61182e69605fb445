// Stand-in for androidx.core's WindowCompat (not served as a jar): forwards to the platform API.
package androidx.core.view

import android.view.View
import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }

    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat? =
        window.insetsController?.let { WindowInsetsControllerCompat(it) }
}
