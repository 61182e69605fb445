// Stand-in for the XD API's region path: teaches XDApiServer to answer it from the request.
package com.xd.stub

import java.util.Locale
import java.util.TimeZone

/** The common core's paths: the region answer, from the locale the client sends. */
object CommonRoutes {
    fun register() {
        XDApiServer.route("/api/init/v1/region") { req ->
            if (req.param("client_id").isNullOrEmpty()) {
                XDApiServer.error(400, 40000, "client_id is missing")
            } else {
                // No IP database here: the country is the one of the client's locale, the time zone the server's.
                XDApiServer.ok(mapOf(
                    "countryCode" to Locale.forLanguageTag(req.param("lang") ?: "").country,
                    "timeZone" to TimeZone.getDefault().id,
                    "city" to "",
                    "locationInfoType" to "locale"
                ))
            }
        }
    }
}
