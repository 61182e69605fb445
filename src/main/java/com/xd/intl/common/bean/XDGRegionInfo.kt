package com.xd.intl.common.bean

/** Where the player is, as the XD API tells it. */
data class XDGRegionInfo(
    val countryCode: String?,
    val timeZone: String?,
    val city: String?,
    val locationInfoType: String?
)
