package com.xd.intl.account

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [block] gives a value, for at most 5 s. */
fun <T : Any> await(block: () -> T?): T {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        block()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
