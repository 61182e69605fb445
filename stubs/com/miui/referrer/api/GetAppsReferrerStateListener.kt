// Stand-in for the listener of Xiaomi's install referrer client, which Maven Central doesn't serve:
// AppsFlyer's SDK names it, so the JVM's verifier must find it; without the client itself
// (AppsFlyer looks for it first) AppsFlyer skips that referrer.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)

    fun onGetAppsServiceDisconnected()
}
