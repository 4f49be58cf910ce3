/*
 * Holds five optional numbers, ints and floats, and parcels them so that nulls survive the round
 * trip. For each field in declaration order, writeToParcel emits a flag and then the value only
 * when it is present. The Parcel constructor reads them back in that same order, and CREATOR
 * rebuilds instances for the platform.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

data class ChartList(val id: Int? = null,
                     val graphValue: Float? = null,
                     val amount: Float? = null,
                     val totalAmount: Int? = null,
                     val color: Int? = null) : Parcelable {
    // Each nullable field is preceded by a presence flag (0 = null, 1 = value follows)
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readFloat(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null field takes one int slot and a present one takes two. For example, id = 7 writes
        // 1 then 7, while id = null writes just 0.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        if (graphValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Float fields use writeFloat to match the constructor's readFloat, since a mismatched
            // write would shift every later field out of place.
            parcel.writeFloat(graphValue)
        }
        if (amount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(amount)
        }
        if (totalAmount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(totalAmount)
        }
        if (color == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(color)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChartList> {
        override fun createFromParcel(parcel: Parcel): ChartList {
            return ChartList(parcel)
        }

        override fun newArray(size: Int): Array<ChartList?> {
            return arrayOfNulls(size)
        }
    }

}
