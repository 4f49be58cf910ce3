/*
 * Wraps a plan response from JSON (a list, status, messages and a total record count) and
 * round-trips it through an Android Parcel. Every field, including the Boolean and the Int, is
 * nullable, so writeToParcel and createFromParcel share a flag-then-value layout that must stay in
 * identical order on both sides.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PlanData(
    @SerializedName("Data") val planDataList: ArrayList<PlanDataList>? = null,
    @SerializedName("ErrorMessage") val errorMessage: String? = null,
    @SerializedName("Exception") val exception: String? = null,
    @SerializedName("IsSuccess") val isSuccess: Boolean? = null,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("TotalRecord") val totalRecord: Int? = null
) : Parcelable {

    // Nullable values are preceded by a 0 (null) / 1 (present) flag
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (planDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For a two-element list this writes 1, then 2, then each element's own fields, while
            // a null list writes only 0.
            parcel.writeInt(planDataList.size)
            planDataList.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        if (isSuccess == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A false isSuccess is written as 1 then 0, which keeps it distinct from null, written
            // as just 0.
            parcel.writeInt(if (isSuccess) 1 else 0)
        }
        parcel.writeString(message)
        if (totalRecord == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlanData> {
        override fun createFromParcel(parcel: Parcel): PlanData {
            val planDataList = if (parcel.readInt() == 0) {
                null
            } else {
                // This is read only after a nonzero flag, and it both sizes the list and bounds
                // the element loop.
                val size = parcel.readInt()
                ArrayList<PlanDataList>(size).apply {
                    for (i in 0 until size) {
                        add(PlanDataList.CREATOR.createFromParcel(parcel))
                    }
                }
            }
            // Kotlin evaluates arguments left to right, so the reads below consume the parcel in
            // write order. For a totalRecord of 5, the reader sees flag 1 and then 5.
            return PlanData(
                planDataList,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<PlanData?> {
            return arrayOfNulls(size)
        }
    }
}
