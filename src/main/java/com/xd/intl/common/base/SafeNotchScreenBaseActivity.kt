/*
 * Base activity that draws edge to edge with the system bars hidden and keeps its content clear of
 * the display cutout by padding a root FrameLayout. onCreate sets a fixed wrapper layout, styles
 * the window, inflates the subclass layout, runs initView and only then attaches the layout to the
 * container. An insets listener recalculates the padding whenever insets are dispatched, using a
 * cutout height fetched lazily from NotchUtils and a side chosen by display rotation.
 */
package com.xd.intl.common.base

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.xd.intl.common.R
import com.xd.intl.common.utils.NotchUtils

/**
 * 安全刘海屏处理，在 Activity 产生的单独 Window 上增加一个 RootView 容器，通过处理 Padding 实现刘海屏适配
 */
abstract class SafeNotchScreenBaseActivity : Activity() {
    protected var flRootContainer: FrameLayout? = null
    /**
     * -1 means not yet fetched, and the first read asks NotchUtils and caches the answer. If
     * NotchUtils itself returns -1, it is asked again on every read and updateContentPadding adds
     * no padding.
     */
    protected var notchBarHeight: Int = -1
        get() {
            if (field == -1) {
                field = NotchUtils.getNotchHeight(this)
            }
            return field
        }

    /**
     * 初始化View
     *
     * @param contentView 根View
     */
    abstract fun initView(contentView: View)

    /**
     * 获取处理刘海屏的Layout资源ID
     */
    @get:LayoutRes
    abstract val contentLayoutResId: Int
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base layout must contain a FrameLayout with id fl_root_container; without it
        // flRootContainer stays null and the content is never attached.
        setContentView(R.layout.activity_safe_notch_screen_base)
        flRootContainer = findViewById<FrameLayout>(R.id.fl_root_container)
        setupWindowStyle()
        // The container is passed for layout params but attachToRoot is false, so initView gets
        // the view before it is added.
        val rootContent = layoutInflater.inflate(
            contentLayoutResId, flRootContainer, false
        )
        // init custom view
        initView(rootContent)
        flRootContainer?.addView(rootContent)
        flRootContainer?.let { rootContainer ->
            ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _: View?, _: WindowInsetsCompat? ->
                updateContentPadding()
                // Returning CONSUMED stops the insets from reaching the children, so only the
                // container's padding deals with the cutout.
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    private fun setupWindowStyle() {
        window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowCompat.getInsetsController(
                window,
                window.decorView
            )
            controller?.let {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.isAppearanceLightStatusBars = true
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            window.statusBarColor = Color.TRANSPARENT

            // For the notch screen adaption
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // SHORT_EDGES lets the window extend into the cutout on the short edges;
                // updateContentPadding then moves the content back out of it.
                window.attributes?.let { params ->
                    params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                // Reassigning pushes the changed cutout mode to the window.
                window.attributes = window.attributes
            }
        }
    }

    private fun updateContentPadding() {
        if (notchBarHeight != -1) {
            flRootContainer?.let { rootView ->
                val oldPadding = Rect(
                    rootView.paddingLeft,
                    rootView.paddingTop,
                    rootView.paddingRight,
                    rootView.paddingBottom
                )
                // Top padding is the portrait default, and it is kept when the display is not yet
                // available.
                var newPadding = Rect(0, notchBarHeight, 0, 0)

                // 横竖屏适配
                window?.let { window ->
                    window.decorView.display?.let { display ->
                        val rotation = display.rotation
                        // The padded side follows rotation: e.g. with a height of 80, ROTATION_90
                        // pads left 80, ROTATION_270 pads right 80 and ROTATION_180 pads bottom
                        // 80.
                        if (rotation == Surface.ROTATION_90) {
                            newPadding = Rect(notchBarHeight, 0, 0, 0)
                        } else if (rotation == Surface.ROTATION_270) {
                            newPadding = Rect(0, 0, notchBarHeight, 0)
                        } else if (rotation == Surface.ROTATION_180) {
                            newPadding = Rect(0, 0, 0, notchBarHeight)
                        } else { // Surface.ROTATION_0
                            newPadding = Rect(0, notchBarHeight, 0, 0)
                        }
                    }
                }
                // Padding is set only when it changes, which avoids a relayout on every insets
                // dispatch.
                if (oldPadding != newPadding) {
                    flRootContainer?.setPadding(
                        newPadding.left,
                        newPadding.top,
                        newPadding.right,
                        newPadding.bottom
                    )
                }
            }
        }
    }
}
