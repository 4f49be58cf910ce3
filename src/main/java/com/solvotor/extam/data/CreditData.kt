/*
 * Holds a response envelope whose "Data" payload is one CreditDataList, with Gson reading the
 * fields from the JSON keys named in SerializedName. It is also a Parcelable so it can be passed
 * between Android components. writeToParcel flattens the six fields in declaration order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order, so both sides
 * must change together.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CreditData(
    @SerializedName("Data")
    val creditDataList: CreditDataList? = null,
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
    // Nullable fields are preceded by a marker int: 0 = null, 1 = value follows
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else kotlinx.parcelize.parcelableCreator<CreditDataList>().createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    /**
     * The order here must match the secondary constructor exactly. A Boolean takes two ints, so
     * isSuccess = false writes 1 then 0 and is read back as false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (creditDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested list writes its own fields inline, and the reader passes the same Parcel
            // to its creator right after reading the marker 1.
            creditDataList.writeToParcel(parcel, flags)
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
     * A value of 0 declares that no special objects such as file descriptors are among the
     * contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The framework finds this creator through the CREATOR name to rebuild instances, and newArray
     * only allocates an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<CreditData> {
        override fun createFromParcel(parcel: Parcel): CreditData {
            return CreditData(parcel)
        }

        override fun newArray(size: Int): Array<CreditData?> {
            return arrayOfNulls(size)
        }
    }
}
