package com.xd.intl.common.net

/**
 * Where the SDK's requests go. The XD API host is a setting: the system property `xd.api.host`
 * (scheme, host and port, e.g. http://127.0.0.1:8080); without it the URLs stay as written.
 */
object HostManager {
    const val HOST_SETTING = "xd.api.host"

    /** The base of the XD API that the SDK's clients call. */
    const val API_BASE_URL = "https://api.sample-publisher.example"

    /** Puts the configured host in place of the scheme, host and port of the given URL. */
    @JvmStatic
    fun getReplacedHost(url: String): String {
        val host = System.getProperty(HOST_SETTING)?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
        val start = url.indexOf("://")
        if (start < 0) return url
        val end = url.indexOf('/', start + 3)
        return if (end < 0) host else host + url.substring(end)
    }
}
