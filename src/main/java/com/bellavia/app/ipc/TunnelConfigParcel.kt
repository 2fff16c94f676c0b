/*
 * Holds a full tunnel setup for Binder transport: sing-box JSON, optional xray JSON, MTU, split
 * tunnel, kill switch and node metadata. Field order must match between writeToParcel and the
 * Parcel constructor, and signature() reduces the setup to a comparable string.
 */
package com.bellavia.app.ipc

import android.os.Parcel
import android.os.Parcelable

data class TunnelConfigParcel(
    val singBoxConfigJson: String,
    val xrayConfigJson: String?,
    val mtu: Int,
    val splitMode: Int,
    val splitPackages: List<String>,
    val killSwitch: Boolean,
    val nodeId: String,
    val country: String,
    val protocol: String,
    val core: Int
) : Parcelable {
    /**
     * Only xrayConfigJson may stay null; other missing strings become empty, and a missing package
     * list becomes an empty list.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.createStringArrayList() ?: emptyList(),
        parcel.readInt() != 0,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun describeContents(): Int = 0

    /**
     * Country, protocol and split packages are left out, and the JSON bodies enter only as
     * hashCode values; for example, node n1, core 2, MTU 1500, mode 0, kill switch on and no xray
     * give n1|2|1500|0|true|<hash>|0.
     */
    fun signature(): String =
        "$nodeId|$core|$mtu|$splitMode|$killSwitch|${singBoxConfigJson.hashCode()}|${xrayConfigJson?.hashCode() ?: 0}"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(singBoxConfigJson)
        dest.writeString(xrayConfigJson)
        dest.writeInt(mtu)
        dest.writeInt(splitMode)
        dest.writeStringList(splitPackages)
        dest.writeInt(if (killSwitch) 1 else 0)
        dest.writeString(nodeId)
        dest.writeString(country)
        dest.writeString(protocol)
        dest.writeInt(core)
    }

    companion object CREATOR : Parcelable.Creator<TunnelConfigParcel> {
        override fun createFromParcel(parcel: Parcel): TunnelConfigParcel = TunnelConfigParcel(parcel)
        override fun newArray(size: Int): Array<TunnelConfigParcel?> = arrayOfNulls(size)
    }
}
