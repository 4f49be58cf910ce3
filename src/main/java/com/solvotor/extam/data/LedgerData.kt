/*
 * Wraps a server reply: a success flag, a list of ledger rows, and message, error and exception
 * texts. It is parcelled as the flag, the row count, each row in its own layout, and then the
 * three strings. CREATOR reads the Parcel back in that same order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * This class has no Parcel constructor, so CREATOR reads each field itself and then calls the
 * primary constructor.
 */
data class LedgerData(
    @SerializedName("IsSuccess")
    var isSuccess:Boolean = false,
    @SerializedName("Data")
    var ledgerDataArrayList:ArrayList<LedgerDataList>,
    @SerializedName("Message")
    var message:String?=null,
    @SerializedName("ErrorMessage")
    var errorMessage:String?=null,
    @SerializedName("Exception")
    var exception:String?=null
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // The count tells createFromParcel how many rows follow; two rows are written as 2 and
        // then two records of eleven strings each.
        parcel.writeInt(ledgerDataArrayList.size)
        for (ledgerdata in ledgerDataArrayList){
            ledgerdata.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LedgerData> {
        override fun createFromParcel(parcel: Parcel): LedgerData {
            // Any nonzero int counts as true, which matches the 1 or 0 written above.
            val isSuccess = parcel.readInt() != 0
            val ledgerData = ArrayList<LedgerDataList>().apply {
                // The range end is read once, so with a count of 3 exactly three rows are read
                // before the message strings.
                for (i in 0 until parcel.readInt()) {
                    add(LedgerDataList.createFromParcel(parcel))
                }
            }

            val message = parcel.readString()
            val errorMessage = parcel.readString()
            val exception = parcel.readString()

            return LedgerData(isSuccess, ledgerData, message, errorMessage, exception)

        }

        override fun newArray(size: Int): Array<LedgerData?> {
            return arrayOfNulls(size)
        }
    }
}
