/*
 * Tests that a BaseDialogFragment can be shown after its host activity saved its state, cannot be
 * dismissed by a touch outside, and goes away on back. SampleDialog is the smallest subclass: a
 * layout and an empty initView. The activity is paused, stopped and state-saved before show, then
 * started and resumed, and pending transactions and the main looper are run before the checks.
 */
package com.xd.intl.common.base

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.xd.intl.common.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseDialogFragmentTest {
    class SampleDialog : BaseDialogFragment() {
        /**
         * Any layout from the common module serves here.
         */
        override val layoutResId = R.layout.activity_safe_notch_screen_base

        override fun initView(view: View) {
        }
    }

    @Test
    fun showsAfterStateSavedAndOnlyBackDismisses() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // After saveInstanceState a plain commit throws IllegalStateException, so show has to cope
        // with this state.
        controller.pause().stop().saveInstanceState(Bundle())
        val activity = controller.get()
        val dialog = SampleDialog()
        dialog.show(activity.fragmentManager, "sample")
        controller.start().resume()
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isAdded)
        assertTrue(dialog.dialog!!.isShowing)
        assertFalse(shadowOf(dialog.dialog).isCancelableOnTouchOutside)

        // Back dismisses the dialog and removes the fragment.
        dialog.dialog!!.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isAdded)
    }
}
