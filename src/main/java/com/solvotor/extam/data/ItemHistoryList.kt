/*
 * Holds one row of item purchase history. Gson fills the properties from the JSON keys named in
 * SerializedName, and Parcelable lets rows pass between Android components. The nullable rate and
 * qty are each written as a presence int followed by the double only when present, and the
 * constructor mirrors that order exactly.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ItemHistoryList(
    @SerializedName("ExpenseDate")
    var expenseDate: String? = null,
    @SerializedName("Item")
    var item: String? = null,
    @SerializedName("Rate")
    var rate: Double? = null,
    @SerializedName("Qty")
    var qty: Double? = null,
    @SerializedName("Name")
    var userName: String? = null,
    @SerializedName("ProjectName")
    var projectName: String? = null
) : Parcelable {
    /**
     * Two strings, then rate and qty, each read as a flag and a double only when the flag is
     * nonzero, then two strings.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(expenseDate)
        parcel.writeString(item)
        // A null rate writes only 0 and no double, so the reader must check the flag first; e.g.
        // rate null and qty 2.5 write 0, 1, 2.5.
        if (rate == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            // The !! is needed because Kotlin cannot smart-cast a mutable var property even right
            // after a null check.
            parcel.writeDouble(rate!!)
        }
        if (qty == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeDouble(qty!!)
        }
        parcel.writeString(userName)
        parcel.writeString(projectName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ItemHistoryList> {
        override fun createFromParcel(parcel: Parcel): ItemHistoryList {
            return ItemHistoryList(parcel)
        }

        override fun newArray(size: Int): Array<ItemHistoryList?> {
            return arrayOfNulls(size)
        }
    }
}
