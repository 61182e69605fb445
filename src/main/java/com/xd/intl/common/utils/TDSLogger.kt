/*
 * Writes the SDK's logs at four levels, all under one tag.
 */
package com.xd.intl.common.utils

import android.util.Log

object TDSLogger {
    private const val TAG = "XDSDK"

    @JvmStatic
    fun d(msg: String?) {
        // Android's Log does not accept a null message, so null is written as the word "null".
        Log.d(TAG, msg ?: "null")
    }

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg ?: "null")
    }

    @JvmStatic
    fun w(msg: String?) {
        Log.w(TAG, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }
}
