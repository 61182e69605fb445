/*
 * Tests CommonJSHandler, a Handler whose messages reach an ICommonMessageHandler once the main
 * looper runs; received collects what the target gets, in order.
 */
package com.xd.intl.common.base

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonJSHandlerTest {
    private val received = mutableListOf<String?>()
    private val target = object : ICommonMessageHandler {
        override fun onJSJsonDataCall(jsonStr: String?) {
            received.add(jsonStr)
        }
    }

    @Test
    fun handsStringPayloadsOnAndOthersAsNull() {
        val handler = CommonJSHandler(target)
        handler.sendJSMethodInvokeData("{\"a\":1}")
        // A message whose obj isn't a String, here what 1 with obj 42, reaches the target as null.
        handler.sendMessage(Message.obtain(handler, 1, 42))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"a\":1}", null), received)
    }

    @Test
    fun releaseDropsPendingMessages() {
        val handler = CommonJSHandler(target)
        handler.sendJSMethodInvokeData("late")
        // Released before the looper runs, so the queued message is never delivered.
        handler.release()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String?>(), received)
    }
}
