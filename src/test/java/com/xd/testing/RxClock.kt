package com.xd.testing

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

/**
 * Puts RxJava's computation scheduler, whose clock the view models' one-second action throttle
 * reads, on a clock that only the test moves; RxJavaPlugins.reset() gives the real one back.
 */
fun throttleClock() = TestScheduler().also { clock -> RxJavaPlugins.setComputationSchedulerHandler { clock } }
