package org.fensatra.sdk.internal

import android.os.Parcel
import android.os.Parcelable
import org.fensatra.sdk.VeryConfig

/**
 * CREATOR for [Parcelable] deserialization of [VeryConfig].
 *
 * Reads four strings, a boolean stored as an int, and a final string, in that order.
 */
internal class VeryConfigCreator : Parcelable.Creator<VeryConfig> {
    override fun createFromParcel(parcel: Parcel): VeryConfig {
        // The read order must match the write order exactly. The values map to constructor
        // parameters by position, and any nonzero int reads as true.
        return VeryConfig(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readString()
        )
    }

    override fun newArray(size: Int): Array<VeryConfig?> {
        return arrayOfNulls(size)
    }
}
