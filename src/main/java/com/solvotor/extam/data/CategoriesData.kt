/*
 * Holds a response whose JSON keys IsSuccess, Data, Message, ErrorMessage and Exception Gson maps
 * onto the properties, and makes it Parcelable. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, and CREATOR is what the platform calls to rebuild the
 * object.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class CategoriesData( @SerializedName("IsSuccess") var isSuccess: Boolean = false,
                           @SerializedName("Data") var categoriesDataArrayList: ArrayList<CategoriesDataList>,
                           @SerializedName("Message") var message: String? = null,
                           @SerializedName("ErrorMessage") var errorMessage: String? = null,
                           @SerializedName("Exception") var exception: String? = null) : Parcelable {
    /**
     * Reads in the exact order writeToParcel writes (flag, list, then the three strings), so a
     * change to one side must be mirrored in the other.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt() != 0,
            // List is stored as its size followed by each element
            parcel.readInt().let { size ->
                ArrayList<CategoriesDataList>(size).apply {
                    repeat(size) { add(CategoriesDataList.CREATOR.createFromParcel(parcel)) }
                }
            },
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The boolean is written as 1 or 0, and the constructor treats any nonzero int as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeInt(categoriesDataArrayList.size)
        for (item in categoriesDataArrayList) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoriesData> {
        override fun createFromParcel(parcel: Parcel): CategoriesData {
            return CategoriesData(parcel)
        }

        override fun newArray(size: Int): Array<CategoriesData?> {
            return arrayOfNulls(size)
        }
    }
}
