/*
 * Rebuilds a VeryConfig from a parcel by reading six values in a fixed order. That order must
 * match the order in which the values were written.
 */
package org.fensatra.sdk.internal

import android.os.Parcel
import android.os.Parcelable
import org.fensatra.sdk.VeryConfig

class VeryConfigCreator : Parcelable.Creator<VeryConfig> {
    override fun createFromParcel(parcel: Parcel): VeryConfig {
        return VeryConfig(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString()
        )
    }

    override fun newArray(size: Int): Array<VeryConfig?> {
        return arrayOfNulls(size)
    }
}
