/*
 * Holds a schedule response decoded by Gson, with a success flag, a list of ScheduleDataList
 * entries and message fields, and copies it through an Android Parcel by hand. Field order in
 * writeToParcel and createFromParcel must match exactly.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ScheduleData(
    @SerializedName("IsSuccess")
    var isSuccess: Boolean = false,

    @SerializedName("Data")
    var scheduleDataArrayList: ArrayList<ScheduleDataList>,

    @SerializedName("Message")
    var message: String? = null,

    @SerializedName("ErrorMessage")
    var errorMessage: String? = null,

    @SerializedName("Exception")
    var exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // isSuccess is non-null, so it is stored as a bare 0 or 1 with no presence flag.
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeInt(scheduleDataArrayList.size)
        for (item in scheduleDataArrayList) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ScheduleData> {
        override fun createFromParcel(parcel: Parcel): ScheduleData {
            return ScheduleData(
                parcel.readInt() != 0,
                arrayListOf<ScheduleDataList>().apply {
                    repeat(parcel.readInt()) {
                        // Items are written through their own writeToParcel but read back with the
                        // Parcelize creator, so both sides of ScheduleDataList must agree on the
                        // parcel layout.
                        add(kotlinx.parcelize.parcelableCreator<ScheduleDataList>().createFromParcel(parcel))
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ScheduleData?> {
            return arrayOfNulls(size)
        }
    }
}
