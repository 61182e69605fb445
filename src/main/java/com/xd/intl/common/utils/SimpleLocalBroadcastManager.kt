package com.xd.intl.common.utils

import java.util.concurrent.ConcurrentHashMap

/** Named in-process broadcast managers, each holding at most one receiver. */
class SimpleLocalBroadcastManager private constructor() {
    private var receiver: BroadcastReceiver? = null

    /** Takes the place of the receiver registered before. */
    fun registerReceiver(receiver: BroadcastReceiver) {
        this.receiver = receiver
    }

    fun unRegisterReceiver() {
        receiver = null
    }

    interface BroadcastReceiver {
        fun onReceive(action: Int, args: Map<String, @JvmSuppressWildcards Any>)
    }

    companion object {
        private val managers = ConcurrentHashMap<String, SimpleLocalBroadcastManager>()

        @JvmStatic
        fun getBroadCastManager(name: String): SimpleLocalBroadcastManager =
            managers.getOrPut(name) { SimpleLocalBroadcastManager() }
    }
}
