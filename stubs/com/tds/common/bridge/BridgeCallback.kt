// Stand-in for the TDS bridge's callback (the maker's own SDK, not fetched): the Unity bridge
// hands one in and gets each answer through onResult.
package com.tds.common.bridge

fun interface BridgeCallback<T> {
    fun onResult(result: T)
}
