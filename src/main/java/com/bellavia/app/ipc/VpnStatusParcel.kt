/*
 * Carries a VPN status snapshot across a binder boundary as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and the private Parcel constructor reads them back in that same order,
 * so the two must change together. Booleans travel as an Int 1 or 0, and idle() builds the resting
 * snapshot.
 */
package com.bellavia.app.ipc

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable status snapshot sent across the binder boundary, with the
 * state encoded as an Int [stage] code.
 *
 * Stage codes:
 *   0 IDLE
 *   1 PREPARING
 *   2 CONNECTING
 *   3 CONNECTED
 *   4 RECONNECTING
 *   5 STOPPING
 *   6 ERROR
 */
data class VpnStatusParcel(
    val stage: Int,
    val nodeId: String?,
    val country: String?,
    val protocol: String?,
    val core: Int,                 // -1 when idle
    val sinceEpochMs: Long,        // 0 when idle
    val alwaysOn: Boolean = false,
    val lockdown: Boolean = false,
) : Parcelable {

    /**
     * Reads must mirror writeToParcel's order exactly; any nonzero Int decodes as true.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(stage)
        parcel.writeString(nodeId)
        parcel.writeString(country)
        parcel.writeString(protocol)
        parcel.writeInt(core)
        parcel.writeLong(sinceEpochMs)
        parcel.writeInt(if (alwaysOn) 1 else 0)
        parcel.writeInt(if (lockdown) 1 else 0)
    }

    companion object {
        const val STAGE_IDLE: Int = 0
        const val STAGE_PREPARING: Int = 1
        const val STAGE_CONNECTING: Int = 2
        const val STAGE_CONNECTED: Int = 3
        const val STAGE_RECONNECTING: Int = 4
        const val STAGE_STOPPING: Int = 5
        const val STAGE_ERROR: Int = 6

        @JvmField
        val CREATOR: Parcelable.Creator<VpnStatusParcel> = object : Parcelable.Creator<VpnStatusParcel> {
            override fun createFromParcel(parcel: Parcel): VpnStatusParcel =
                VpnStatusParcel(parcel)

            override fun newArray(size: Int): Array<VpnStatusParcel?> = arrayOfNulls(size)
        }

        /**
         * The idle snapshot uses core -1 and sinceEpochMs 0, and leaves alwaysOn and lockdown
         * false by default.
         */
        fun idle(): VpnStatusParcel = VpnStatusParcel(
            stage = STAGE_IDLE, nodeId = null, country = null, protocol = null,
            core = -1, sinceEpochMs = 0L,
        )
    }
}
