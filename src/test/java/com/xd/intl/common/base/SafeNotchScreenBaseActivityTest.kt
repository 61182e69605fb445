/*
 * Tests that SafeNotchScreenBaseActivity inflates its content into fl_root_container and pads that
 * container on the notch side for each display rotation. NotchActivity keeps the inflated view and
 * sets notchBarHeight to 80 in initView; padding rotates the display, dispatches empty insets to
 * the root and reads the four paddings.
 */
package com.xd.intl.common.base

import android.view.Surface
import android.view.View
import android.view.WindowInsets
import com.xd.intl.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeNotchScreenBaseActivityTest {
    class NotchActivity : SafeNotchScreenBaseActivity() {
        var content: View? = null
        override val contentLayoutResId = R.layout.xd_activity_web_view

        override fun initView(contentView: View) {
            content = contentView
            // Set in initView, before any insets are dispatched.
            notchBarHeight = 80
        }

        fun padding(rotation: Int): List<Int> {
            shadowOf(window.decorView.display).setRotation(rotation)
            // Empty insets, so the padding comes from notchBarHeight and the rotation alone.
            flRootContainer!!.dispatchApplyWindowInsets(WindowInsets.Builder().build())
            return flRootContainer!!.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) }
        }
    }

    @Test
    fun inflatesContentIntoRootAndPadsTheNotchSide() {
        val activity = Robolectric.buildActivity(NotchActivity::class.java).setup().get()
        assertSame(activity.findViewById<View>(R.id.fl_root_container), activity.content!!.parent)
        // 0 pads the top, 90 the left, 180 the bottom and 270 the right, each by 80.
        assertEquals(listOf(0, 80, 0, 0), activity.padding(Surface.ROTATION_0))
        assertEquals(listOf(80, 0, 0, 0), activity.padding(Surface.ROTATION_90))
        assertEquals(listOf(0, 0, 0, 80), activity.padding(Surface.ROTATION_180))
        assertEquals(listOf(0, 0, 80, 0), activity.padding(Surface.ROTATION_270))
    }
}
