/*
 * Holds one leave summary row that Gson fills from JSON keys such as PaidLeaveDays, and lets it
 * travel between Android components as a Parcel. The Parcel constructor and writeToParcel must
 * agree on field order: id, table, text, paid days, row number.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LeaveSummaryDataList(
    @SerializedName("EntityId")
    val entityId: Int?=null,
    @SerializedName("EntityTable")
    val entityTable: String?=null,
    @SerializedName("EntityText")
    val entityText: String?=null,
    @SerializedName("PaidLeaveDays")
    val paidLeaveDays: Int?=null,
    @SerializedName("RowNo")
    val rowNo: Int?=null
) : Parcelable{
    /**
     * Each nullable Int is read as a flag and then a value, and a flag of 0 gives null without
     * reading a value; for example, entityId 7 is read from the ints 1 and 7.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
        ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable ints are written as a presence flag followed by the value
        entityId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // Strings need no flag because Parcel.writeString already records null.
        parcel.writeString(entityTable)
        parcel.writeString(entityText)
        paidLeaveDays?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        rowNo?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR when it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<LeaveSummaryDataList> {
        override fun createFromParcel(parcel: Parcel): LeaveSummaryDataList {
            return LeaveSummaryDataList(parcel)
        }

        override fun newArray(size: Int): Array<LeaveSummaryDataList?> {
            return arrayOfNulls(size)
        }
    }
}
