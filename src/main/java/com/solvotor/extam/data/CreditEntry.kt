/*
 * Holds a response envelope whose "Data" payload is a single CreditEntryData, mapped from JSON by
 * Gson and passed between Android components as a Parcelable. The fields go into the Parcel in
 * declaration order and are read back by the Parcel constructor, which CREATOR calls, in that same
 * order. Any field added to or reordered in one side must be mirrored in the other.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CreditEntry(
    @SerializedName("Data")
    val creditEntryData: CreditEntryData? = null,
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
        if (parcel.readInt() == 0) null else CreditEntryData.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    /**
     * totalRecord = 5 writes 1 then 5, while a null writes only 0, so the reader checks the marker
     * before taking a second int.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (creditEntryData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested object is written inline, and the constructor reads it back through
            // CreditEntryData.CREATOR.
            creditEntryData.writeToParcel(parcel, flags)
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
     * A value of 0 states that the flattened contents carry no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android framework looks up this CREATOR field to recreate instances, and newArray only
     * returns an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<CreditEntry> {
        override fun createFromParcel(parcel: Parcel): CreditEntry {
            return CreditEntry(parcel)
        }

        override fun newArray(size: Int): Array<CreditEntry?> {
            return arrayOfNulls(size)
        }
    }
}
