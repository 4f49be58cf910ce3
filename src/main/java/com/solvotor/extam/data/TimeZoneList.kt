/*
 * Holds an index string and a time-zone string read from JSON by Gson, and parcels them so they
 * can pass between Android components.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TimeZoneList(
    @SerializedName("Index")
    val index: String? = null,

    @SerializedName("TimeZone")
    val timeZone: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The index is written before timeZone, and createFromParcel reads them back in that same
        // order, so reordering either side swaps the two values.
        parcel.writeString(index)
        parcel.writeString(timeZone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeZoneList> {
        override fun createFromParcel(parcel: Parcel): TimeZoneList {
            return TimeZoneList(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TimeZoneList?> {
            return arrayOfNulls(size)
        }
    }
}
