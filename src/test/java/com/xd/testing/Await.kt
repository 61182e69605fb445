package com.xd.testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], asked once a round, for at most [ms]; fails when it never is. */
fun awaitUntil(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    var met = done()
    while (!met && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
        met = done()
    }
    assertTrue("no answer in $ms ms", met)
}

/** Runs the main looper until [block] gives a value, for at most 5 s. */
fun <T : Any> await(block: () -> T?): T {
    var value: T? = null
    awaitUntil { block()?.also { value = it } != null }
    return value!!
}
