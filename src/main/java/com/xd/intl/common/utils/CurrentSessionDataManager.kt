package com.xd.intl.common.utils

import android.content.Context

import java.util.UUID

/** Values of this install that the SDK's requests and pages share. */
class CurrentSessionDataManager private constructor() {
    /** A random id made on first use and kept in the SDK's preferences across runs. */
    val guestUniqueID: String by lazy {
        val prefs = LifeUtil.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_GUEST_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_GUEST_ID, it).apply() }
    }

    companion object {
        private const val PREFS_NAME = "xd_session_data"
        private const val KEY_GUEST_ID = "guest_unique_id"
        private val INSTANCE = CurrentSessionDataManager()

        @JvmStatic
        fun getInstance(): CurrentSessionDataManager = INSTANCE
    }
}
