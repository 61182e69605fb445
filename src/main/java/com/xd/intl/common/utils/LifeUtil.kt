package com.xd.intl.common.utils

import android.app.Application

object LifeUtil {
    private var app: Application? = null

    @JvmStatic
    fun init(application: Application) {
        app = application
    }

    /**
     * The Application the SDK was initialized with, else the one the process is running.
     */
    @JvmStatic
    fun getApp(): Application = app ?: Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null) as Application
}
