/*
 * Wraps a server response that lists accounts, mapping its JSON keys through Gson annotations, and
 * implements Parcelable so it can be passed between Android components. writeToParcel writes the
 * success flag as an int, then the list size and each item, then the three message strings. The
 * parcel constructor reads them back in exactly that order, and CREATOR routes unparcelling
 * through it.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AccountList(@SerializedName("IsSuccess") val isSuccess:Boolean=false,
                       @SerializedName("Data") val accountDataList: ArrayList<AccountDataList>,
                       @SerializedName("Message") val message:String?=null,
                       @SerializedName("ErrorMessage") val errorMessage:String?=null,
                       @SerializedName("Exception") val exception:String?=null) :Parcelable{
    companion object CREATOR : Parcelable.Creator<AccountList> {
        override fun createFromParcel(parcel: Parcel): AccountList {
            return AccountList(parcel)
        }

        override fun newArray(size: Int): Array<AccountList?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * Any change to the field order here must be mirrored in writeToParcel, or every later read
     * lands on the wrong bytes.
     */
    constructor(parcel: Parcel) : this(
            isSuccess = parcel.readInt()!=0,
            accountDataList = ArrayList<AccountDataList>().also { list ->
                // element count precedes the list items
                parcel.readInt().also {
                    // A size of 0 leaves the list empty; otherwise items are read one after
                    // another from the current parcel position.
                    repeat(it) { list.add(AccountDataList.createFromParcel(parcel)) }
                }
            },
            message = parcel.readString(),
            errorMessage = parcel.readString(),
            exception = parcel.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0 and read back with any nonzero value meaning true.
        parcel.writeInt(if(isSuccess) 1 else 0)
        accountDataList.apply {
            parcel.writeInt(size)
            forEach {
                it.writeToParcel(parcel,flags)
            }
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

}
