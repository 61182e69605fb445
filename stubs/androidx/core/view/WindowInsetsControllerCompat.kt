// Stand-in for androidx.core's WindowInsetsControllerCompat: forwards to android.view.WindowInsetsController.
package androidx.core.view

import android.view.WindowInsetsController

/**
 * Wraps only the API 30 platform controller, while androidx also emulates one on older levels.
 */
class WindowInsetsControllerCompat(private val controller: WindowInsetsController) {
    fun hide(types: Int) {
        controller.hide(types)
    }

    var isAppearanceLightStatusBars: Boolean
        get() = controller.systemBarsAppearance and
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0
        set(value) = controller.setSystemBarsAppearance(
            if (value) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )

    var systemBarsBehavior: Int
        get() = controller.systemBarsBehavior
        set(value) {
            controller.systemBarsBehavior = value
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
