package com.xd.intl.common.base

import android.app.Activity
import android.os.Bundle

import androidx.annotation.LayoutRes

/** A screen of one layout: onCreate sets it as the content, then initView finds and binds its views. */
abstract class BaseActivity : Activity() {
    @LayoutRes
    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initView()
    }
}
