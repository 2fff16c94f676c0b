/*
 * Carries one latency probe result (node, round-trip milliseconds, success flag) between
 * processes; writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.bellavia.app.ipc

import android.os.Parcel
import android.os.Parcelable

data class LatencyResultParcel(val nodeId: String, val rttMs: Int, val ok: Boolean) : Parcelable {
    /**
     * A null string reads back as an empty nodeId.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt() != 0
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nodeId)
        dest.writeInt(rttMs)
        // The flag travels as an int, and any nonzero value reads back as true.
        dest.writeInt(if (ok) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<LatencyResultParcel> {
        override fun createFromParcel(parcel: Parcel): LatencyResultParcel = LatencyResultParcel(parcel)
        override fun newArray(size: Int): Array<LatencyResultParcel?> = arrayOfNulls(size)
    }
}
