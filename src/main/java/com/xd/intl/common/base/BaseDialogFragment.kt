/*
 * Base class for frameless, full-screen dialog fragments whose layout is inflated through a
 * localized context and whose window hides the system bars. Subclasses supply layoutResId and
 * initView: onCreateView inflates the layout and onViewCreated hands its root to initView. In
 * onStart the window is sized and made transparent before super.onStart() shows the dialog, then
 * the decor padding is cleared; onResume sends a focus event to the host activity. show goes
 * through a reflection-based path that marks the fragment as shown and commits allowing state
 * loss, and the back key goes to onDialogBackPressed, which dismisses by default.
 */
package com.xd.intl.common.base

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.Res

/**
 * @Description 弹窗基础类
 */
abstract class BaseDialogFragment : DialogFragment() {
    /**
     * Dialog that routes the back key to the owning fragment. The context must be an Activity,
     * because the constructor casts it to one.
     */
    private class BaseDialogFragmentDialog(fragment: BaseDialogFragment?, context: Context?, theme: Int) :
        Dialog(context as Activity, theme) {

        private var fragment: BaseDialogFragment? = null

        init {
            this.fragment = fragment
        }

        /**
         * super.onBackPressed() is not called, so the back key closes the dialog only if the
         * fragment's handler dismisses it.
         */
        override fun onBackPressed() {
            fragment?.onDialogBackPressed()
        }
    }
    /**
     * Localized Resources, built lazily on first use by getLocalizedString and then reused.
     */
    private var mLocalizedResources: Resources? = null

    /**
     * 布局资源id
     */
    @get:LayoutRes
    abstract val layoutResId: Int

    /**
     * 初始化
     *
     * @param view 根view
     */
    abstract fun initView(view: View)

    /**
     * Sends a synthetic focus-gained event to the host activity while it is still alive, so the
     * host behaves as if it had focus while the dialog is up.
     */
    private fun adapterBlackScreenOnUnity() {
        val activity = activity
        if (activity != null) {
            // 解决 Unity 黑屏 的问题
            if (ActivityUtils.isActivityAlive(activity)) {
                activity.onWindowFocusChanged(true)
            }
        }
    }

    /**
     * Clears any padding on the dialog's decor view so the content can span the whole window.
     */
    private fun adapterPhoneCompatibility() {
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val decorView = window.decorView
                if (decorView != null) {
                    // 沉浸式
                    decorView.setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the dialog frame; setStyle has to run here, before onCreateDialog
        // reads theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme is the value set by setStyle in onCreate.
        return BaseDialogFragmentDialog(this, activity, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Cloning the inflater over the wrapped context makes resources referenced by the layout
        // resolve through Res.wrapInLocalizedContext, not through the host's own configuration.
        return inflater.cloneInContext(Res.wrapInLocalizedContext(inflater.context))
            .inflate(layoutResId, container, false)
    }

    protected open fun onDialogBackPressed() {
        // Default back behavior; dismissAllowingStateLoss does not throw if the host has already
        // saved its state.
        dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        adapterBlackScreenOnUnity()
    }

    override fun onStart() {
        // Sizing runs before super.onStart(), which shows the dialog, so the window already has
        // its size and transparent background when it appears; the padding is cleared afterwards.
        setupDialogSize()
        super.onStart()
        adapterPhoneCompatibility()
    }

    fun getLocalizedString(resId: Int): String {
        return localizedResources.getString(resId)
    }

    private val localizedResources: Resources
        get() = resourcesInternal

    private val resourcesInternal: Resources
        get() {
            // The cache is filled once from the current activity and never reset, so a later
            // language change is not picked up by this fragment instance.
            var mLocalizedResources = mLocalizedResources
            if (mLocalizedResources == null) {
                mLocalizedResources = Res.wrapInLocalizedContext(activity).resources
                this.mLocalizedResources = mLocalizedResources
            }
            return mLocalizedResources
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * Defaults fill the screen, and subclasses may override this or pass other sizes. The early
     * return for a dead activity also skips setCanceledOnTouchOutside.
     */
    protected open fun setupDialogSize(
        width: Int = FrameLayout.LayoutParams.MATCH_PARENT,
        height: Int = FrameLayout.LayoutParams.MATCH_PARENT
    ) {
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return
        }

        dialog?.let { dialog ->
            dialog.window?.let { window ->
                // 隐藏系统 SystemUI
                hideSystemUI()

                window.attributes?.let { params ->
                    params.width = width
                    params.height = height
                }
                // Reassigning the attributes makes the window apply the changed width and height;
                // editing the params object alone does not push them to the window manager.
                window.attributes = window.attributes
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        // Touches outside the dialog never dismiss it.
        dialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * 隐藏系统 SystemUI
     */
    private fun hideSystemUI() {
        dialog?.let { dialog ->
            dialog.window?.let { window ->
                // For the notch screen adaption
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // 和游戏的布局适配一致
                    window.attributes?.let { params ->
                        val flag = activity?.window?.attributes?.layoutInDisplayCutoutMode ?: 0
                        // Copies the host activity's cutout mode so the dialog lays out around the
                        // notch the same way as the host, falling back to 0, the default mode,
                        // when the host window has no attributes.
                        params.layoutInDisplayCutoutMode = flag
                    }
                    window.attributes = window.attributes
                }
                // Content draws behind the system bars, which are then hidden and come back only
                // briefly on a swipe.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                val controller =
                    WindowCompat.getInsetsController(window, window.decorView)
                controller?.let {
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    // 适配字体黑色风格
                    controller.isAppearanceLightStatusBars = true
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                window.statusBarColor = Color.TRANSPARENT
                // Passing the same value as both flag and mask turns hardware acceleration on for
                // this window.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        internalShowAllowingStateLoss(manager, tag)
    }

    /**
     * Sets DialogFragment's private mDismissed to false and mShownByMe to true, the same fields
     * the framework's show sets, then adds the fragment with commitAllowingStateLoss so that
     * showing after the host has saved its state does not throw. If a field is missing or
     * inaccessible, the error is only printed and the transaction still runs.
     */
    private fun internalShowAllowingStateLoss(manager: FragmentManager?, tag: String?) {
        try {
            val dismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.setAccessible(true)
            dismissed[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        try {
            val shown = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shown.setAccessible(true)
            shown[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // A null manager shows nothing and reports no error.
        manager?.let { manager ->
            manager.beginTransaction()?.let { transaction ->
                transaction.add(this, tag)
                transaction.commitAllowingStateLoss()
            }
        }
    }
}
