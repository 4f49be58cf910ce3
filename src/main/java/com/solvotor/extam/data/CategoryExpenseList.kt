/*
 * Wraps a response whose JSON keys IsSuccess, Data, Message, ErrorMessage and Exception Gson binds
 * to read-only properties, and makes it Parcelable. The Parcel constructor reverses writeToParcel
 * field by field and hands each list element to CategoryExpenseDataList's own parceling. CREATOR
 * is the entry point the platform uses to rebuild it.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class CategoryExpenseList(@SerializedName("IsSuccess") val isSuccess: Boolean = false,
                               @SerializedName("Data") val categoryExpenseDataList: ArrayList<CategoryExpenseDataList>,
                               @SerializedName("Message") val message: String? = null,
                               @SerializedName("ErrorMessage") val errorMessage: String? = null,
                               @SerializedName("Exception") val exception: String? = null) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt() != 0,
            // List is stored as its size followed by each element
            parcel.readInt().let { size ->
                ArrayList<CategoryExpenseDataList>(size).apply {
                    // Each element is rebuilt through its class's CREATOR, so the element layout
                    // is whatever CategoryExpenseDataList.writeToParcel produced.
                    repeat(size) { add(CategoryExpenseDataList.CREATOR.createFromParcel(parcel)) }
                }
            },
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // Writing the size first tells the reader how many elements to pull. An empty list writes
        // 0 and no elements.
        parcel.writeInt(categoryExpenseDataList.size)
        for (item in categoryExpenseDataList) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoryExpenseList> {
        override fun createFromParcel(parcel: Parcel): CategoryExpenseList {
            return CategoryExpenseList(parcel)
        }

        override fun newArray(size: Int): Array<CategoryExpenseList?> {
            return arrayOfNulls(size)
        }
    }

}
