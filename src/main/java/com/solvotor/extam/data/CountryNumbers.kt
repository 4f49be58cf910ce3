/*
 * Wraps the "Sheet1" JSON array as a list and parcels it as a count followed by each element in
 * turn. Leading with the count lets the reader rebuild the list without a terminator.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CountryNumbers(
    @SerializedName("Sheet1")
    var sheet1: ArrayList<Sheet1> = arrayListOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {


        parcel.writeInt(sheet1.size)  // Write the size of the list
        for (item in sheet1) {
            item.writeToParcel(parcel, flags)  // Write each Sheet1 object
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountryNumbers> {
        override fun createFromParcel(parcel: Parcel): CountryNumbers {
            // The leading count drives the loop. For example, a count of 3 makes three
            // Sheet1.createFromParcel calls, each consuming one element's fields in sequence.
            val size = parcel.readInt()
            val countries = ArrayList<Sheet1>(size)
            repeat(size) {
                countries.add(Sheet1.createFromParcel(parcel))
            }
            return CountryNumbers(countries)

        }

        override fun newArray(size: Int): Array<CountryNumbers?> {
            return arrayOfNulls(size)
        }
    }
}
