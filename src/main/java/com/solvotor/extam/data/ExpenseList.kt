/*
 * Models a response envelope from Gson-mapped JSON: a success flag, a list of ExpenseDataList
 * records and three optional message strings. For parceling, the flag is written as an int, then
 * the list as its count followed by each element, then the three strings.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ExpenseList(
    @SerializedName("IsSuccess")
    val isSuccess:Boolean=false,
    @SerializedName("Data")
    val expenseDataList:ArrayList<ExpenseDataList> = arrayListOf(),
    @SerializedName("Message")
    val message:String?=null,
    @SerializedName("ErrorMessage")
    val errorMessage:String?=null,
    @SerializedName("Exception")
    val exception:String?=null,
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt().let { size ->
            ArrayList<ExpenseDataList>(size).apply {
                // Loops exactly the count written by writeToParcel, so a count of 0 gives an empty
                // list, and each element is rebuilt through its own Parcelable creator.
                repeat(size) { add(kotlinx.parcelize.parcelableCreator<ExpenseDataList>().createFromParcel(parcel)) }
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as 1 or 0, and the constructor reads any nonzero value back as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeInt(expenseDataList.size)
        // No class name is written before each element, so the reader must already know the type,
        // which it does by naming ExpenseDataList directly.
        expenseDataList.forEach { e -> e.writeToParcel(parcel, flags) }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExpenseList> {
        override fun createFromParcel(parcel: Parcel): ExpenseList {
            return ExpenseList(parcel)
        }

        override fun newArray(size: Int): Array<ExpenseList?> {
            return arrayOfNulls(size)
        }
    }

}
