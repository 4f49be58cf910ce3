/*
 * A spinner entry with an optional position, a project id read from the ProjectId key, and a
 * display name. The text shown is only the name. Parceling writes a presence flag before the
 * nullable position, then the id and the name. The parcel constructor undoes this in the same
 * order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SpinnerList(
    @SerializedName("Position")
    val position: Int? = null,

    @SerializedName("ProjectId")
    val id: String? = null,

    @SerializedName("Name")
    val name: String? = null

) : Parcelable {

    /**
     * A flag of 0 yields a null position without reading further. Any other flag reads the next
     * int. For example, position 3 is stored as 1 then 3, and null is stored as a single 0.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(),
        parcel.readString()
    )

    override fun toString(): String {
        // The template turns a null name into the text "null".
        return "$name"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence flag, followed by the value only when position is set
        if (position == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(position)
        }
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SpinnerList> {
        override fun createFromParcel(parcel: Parcel): SpinnerList {
            return SpinnerList(parcel)
        }

        override fun newArray(size: Int): Array<SpinnerList?> {
            return arrayOfNulls(size)
        }
    }

}
