/*
 * Holds a response envelope whose "Data" payload is a list of CreditDataList items, mapped from
 * JSON by Gson and made Parcelable for Android. Unlike the single-object envelopes, the payload is
 * a non-null list that defaults to empty. It is written as a count followed by each item, with no
 * null marker. The other five fields use the same marker scheme, and the writer and the Parcel
 * constructor must keep one shared field order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class CreditEntryList(
    @SerializedName("Data")
    val creditEntryData: ArrayList<CreditDataList> = arrayListOf(),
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
    // The list is written as its size followed by the items; nullable fields
    // are preceded by a marker int: 0 = null, 1 = value follows
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<CreditDataList>(size).apply {
                // ArrayList(size) only presets the capacity, and repeat adds exactly size items,
                // so a count of 0 gives an empty list.
                repeat(size) { add(kotlinx.parcelize.parcelableCreator<CreditDataList>().createFromParcel(parcel)) }
            }
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    /**
     * With two items, this writes 2 followed by each item's own fields, and then the remaining
     * envelope fields in constructor order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(creditEntryData.size)
        for (item in creditEntryData) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        if (isSuccess == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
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

    /**
     * Returning 0 marks that no file descriptors are among the flattened contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The framework resolves this CREATOR to rebuild instances from a Parcel, and newArray only
     * allocates an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<CreditEntryList> {
        override fun createFromParcel(parcel: Parcel): CreditEntryList {
            return CreditEntryList(parcel)
        }

        override fun newArray(size: Int): Array<CreditEntryList?> {
            return arrayOfNulls(size)
        }
    }
}
