package com.xd.intl.common.utils

import android.app.Activity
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

    /**
     * The Activity in front: one that the running ActivityThread holds and that is neither paused
     * nor finishing; null when there is none or the records can't be read.
     */
    @JvmStatic
    fun getTopActivity(): Activity? = try {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread)
        (records as Map<*, *>).values.firstNotNullOfOrNull { record ->
            fun field(name: String) = record!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(record)
            if (field("paused") == true) null else (field("activity") as Activity?)?.takeIf { !it.isFinishing }
        }
    } catch (e: Exception) {
        TDSLogger.w("read top activity error: $e")
        null
    }
}
