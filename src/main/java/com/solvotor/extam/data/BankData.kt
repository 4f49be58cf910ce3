/*
 * Holds a JSON response envelope read by Gson through the SerializedName keys: a success flag, a
 * list of bank account records and three message strings. The same envelope can also travel in an
 * Android Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in one fixed
 * order: the flag, the list count, each BankDataList, then message, errorMessage and exception.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BankData(
    @SerializedName("IsSuccess") var isSuccess: Boolean = false,
    @SerializedName("Data") var bankDataArrayList: ArrayList<BankDataList>,
    @SerializedName("Message") var message: String? = null,
    @SerializedName("ErrorMessage") var errorMessage: String? = null,
    @SerializedName("Exception") var exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is stored as an int, 1 or 0, and any nonzero value reads back as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        // Size-prefixed list, items written back to back without null markers
        parcel.writeInt(bankDataArrayList.size)
        for (item in bankDataArrayList) {
            // Each item writes its own fields inline, so the reader must call
            // BankDataList.createFromParcel exactly size times to stay aligned.
            item.writeToParcel(parcel, flags)
        }
        // writeString accepts null, and readString returns null for it, so nullable messages
        // round-trip unchanged.
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BankData> {
        override fun createFromParcel(parcel: Parcel): BankData {
            val isSuccess = parcel.readInt() != 0
            val size = parcel.readInt()
            // With a count of 0 the loop is skipped and an empty list is returned.
            val bankDataArrayList = ArrayList<BankDataList>(size)
            for (i in 0 until size) {
                bankDataArrayList.add(BankDataList.createFromParcel(parcel))
            }
            // The three readString calls run in argument order, matching message, errorMessage,
            // exception as written.
            return BankData(
                isSuccess,
                bankDataArrayList,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BankData?> {
            return arrayOfNulls(size)
        }
    }
}
