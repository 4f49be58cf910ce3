/*
 * Wraps a server response for a leave summary: a list of entries plus a success flag, messages and
 * a record count. Gson maps it from JSON keys, and Parcelable carries it between Android
 * components. The nested list is written element by element through each entry's own writeToParcel
 * and read back with its CREATOR, so the entry format belongs to that class. Strings carry no
 * presence flag, since Parcel writes and reads null strings itself.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LeaveSummaryData(
    @SerializedName("Data")
    val leaveSummaryDataList: ArrayList<LeaveSummaryDataList>? = ArrayList(),
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null,
    @SerializedName("IsSuccess")
    val isSuccess: Boolean? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("TotalRecord")
    val totalRecord: Int? = null
) : Parcelable {
    // Each nullable value is preceded by an int flag: 0 means null
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else {
            // After the presence flag comes the list size, then that many entries; an empty list
            // writes 1 then 0 and reads back as empty, not null.
            val size = parcel.readInt()
            ArrayList<LeaveSummaryDataList>(size).apply {
                // Entries are added in the order they were written, each one consuming its own
                // fields from the shared parcel position.
                repeat(size) { add(LeaveSummaryDataList.CREATOR.createFromParcel(parcel)) }
            }
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The default is an empty ArrayList, so null appears here only if Gson or a caller
        // supplies it.
        if (leaveSummaryDataList == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(leaveSummaryDataList.size)
            for (item in leaveSummaryDataList) {
                item.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        // isSuccess uses two ints: e.g. false writes 1, 0, and null writes just 0.
        if (isSuccess == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (isSuccess) 1 else 0)
        }
        parcel.writeString(message)
        // A count of 0 writes 1, 0 and reads back as 0, keeping it distinct from a missing count.
        if (totalRecord == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR to rebuild instances, and newArray returns null slots.
     */
    companion object CREATOR : Parcelable.Creator<LeaveSummaryData> {
        override fun createFromParcel(parcel: Parcel): LeaveSummaryData {
            return LeaveSummaryData(parcel)
        }

        override fun newArray(size: Int): Array<LeaveSummaryData?> {
            return arrayOfNulls(size)
        }
    }
}
