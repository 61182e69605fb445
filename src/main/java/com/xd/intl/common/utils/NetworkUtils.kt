/*
 * Checks whether the device's active network claims internet access, and turns a failed Retrofit
 * response into an XDGError through NetworkError.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.net.NetworkError

import retrofit2.Response

object NetworkUtils {
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context, or a service that is not a ConnectivityManager, counts as no network.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // INTERNET only says the network should reach the internet; it is not proof that it does.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Turns an error body into an XDGError with the server's code and message. */
    fun parseResponseErrorBody(response: Response<*>?, callback: (XDGError) -> Unit) {
        // The callback runs at once, on the caller's thread.
        val error = NetworkError.from(response)
        callback(XDGError(error.bizCode, error.errorMsg))
    }
}
