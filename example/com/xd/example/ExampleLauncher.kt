package com.xd.example

import android.os.Looper
import com.xd.stub.XDApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example game under Robolectric, beside the XD API stand-in: `mvn -Pexample test`.
 * It is the host of the example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun play() {
        println("[example] XD API stand-in at ${XDApiServer.start()}")
        Robolectric.buildActivity(GameActivity::class.java).setup().get().play()
    }
}

/** Lets the SDK's background work and its answers on the main thread run for up to [ms]. */
fun settle(ms: Long = 2000, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end && !until()) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
