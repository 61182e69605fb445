package com.xd.intl.account.v2.entity

import android.os.Parcel
import android.os.Parcelable

/** The player's role in the game, shown to the user dashboard. */
class RoleInfo(val roleId: String?, val roleName: String?, val serverId: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(roleId)
        dest.writeString(roleName)
        dest.writeString(serverId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RoleInfo> {
            override fun createFromParcel(source: Parcel) =
                RoleInfo(source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int): Array<RoleInfo?> = arrayOfNulls(size)
        }
    }
}

/** The role's set values as page query parameters, or null when none is set. */
fun RoleInfo.toQueryParameterMap(): Map<String, String>? =
    listOf("role_id" to roleId, "role_name" to roleName, "server_id" to serverId)
        .mapNotNull { (key, value) -> value?.takeIf { it.isNotEmpty() }?.let { key to it } }
        .takeIf { it.isNotEmpty() }
        ?.toMap()
