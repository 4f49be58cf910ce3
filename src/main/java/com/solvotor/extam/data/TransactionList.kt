/*
 * Wraps a response Gson parses into a success flag, a list of transactions and three message
 * strings, and parcels it so it can pass between Android components. The list is written as a
 * count followed by each item, and createFromParcel uses that count to rebuild the list before it
 * reads the trailing strings.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TransactionList(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,

    @SerializedName("Data")
    val transactionDataList: ArrayList<TransactionDataList>,

    @SerializedName("Message")
    val message: String? = null,

    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // The size goes first so the reader knows how many items to read back.
        parcel.writeInt(transactionDataList.size)
        transactionDataList.forEach { item ->
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransactionList> {
        override fun createFromParcel(parcel: Parcel): TransactionList {
            val isSuccess = parcel.readInt() != 0
            val size = parcel.readInt()
            val transactionDataList = ArrayList<TransactionDataList>(size)
            var i = 0
            // Reads exactly size items, so a size of 3 reads three TransactionDataList records in
            // a row, and a size of 0 skips the loop and leaves the list empty.
            while (i != size) {
                transactionDataList.add(TransactionDataList.CREATOR.createFromParcel(parcel))
                i++
            }
            return TransactionList(
                isSuccess,
                transactionDataList,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TransactionList?> {
            return arrayOfNulls(size)
        }
    }
}
