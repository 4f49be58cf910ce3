/*
 * Describes one credit-entry schedule row decoded by Gson, with date, amount, remarks and
 * notification flags, plus an index property that has no @SerializedName key. writeToParcel puts
 * every field into a Parcel in one fixed order, which the CREATOR reads back field by field.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ScheduleItemList(
    var index: Int = 0,

    @SerializedName("CreditEntryScheduleId")
    var creditEntryScheduleId: String? = null,

    @SerializedName("IsNotified")
    var isNotified: Boolean = false,

    @SerializedName("IsAutoNotify")
    var isAutoNotify: Boolean = false,

    @SerializedName("ScheduleDate")
    var scheduleDate: String? = null,

    @SerializedName("NotifiedDate")
    var notifiedDate: String? = null,

    @SerializedName("Amount")
    var scheduleAmount: Double? = null,

    @SerializedName("Remarks")
    var scheduleRemarks: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(creditEntryScheduleId)
        parcel.writeInt(if (isNotified) 1 else 0)
        parcel.writeInt(if (isAutoNotify) 1 else 0)
        parcel.writeString(scheduleDate)
        parcel.writeString(notifiedDate)
        // The amount is optional, so a 0 flag stands for null and a 1 flag is followed by the
        // double; for 250.5 the parcel gets 1 then 250.5.
        if (scheduleAmount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because scheduleAmount is a var property, which Kotlin will not
            // smart-cast after the null check.
            parcel.writeDouble(scheduleAmount!!)
        }
        parcel.writeString(scheduleRemarks)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScheduleItemList> = object : Parcelable.Creator<ScheduleItemList> {
            override fun createFromParcel(parcel: Parcel): ScheduleItemList {
                return ScheduleItemList(
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ScheduleItemList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
