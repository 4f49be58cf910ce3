/*
 * Describes one country's phone numbering rules: its code, name, international and national
 * prefixes, and minimum and maximum digit counts. It also carries a national significant number
 * field and an id. The JSON keys contain spaces and parentheses, so SerializedName supplies them.
 * Parceling writes the eight fields in declaration order as six strings and two ints. The parcel
 * constructor reads them back positionally in that same order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Sheet1(
    @SerializedName("Country Code")
    val countryCode: String? = null,

    @SerializedName("Country Name")
    val countryName: String? =null,

    @SerializedName("International Prefix")
    val internationalPrefix: String? = null,

    @SerializedName("Maximum Numbers")
    val maximumNumbers: Int = 0,

    @SerializedName("Minimum Numbers")
    val minimumNumbers: Int = 0,

    @SerializedName("National Prefix")
    val nationalPrefix: String? = null,

    @SerializedName("National (Significant) Number")
    val nationalSignificantNumber: String? = null,

    @SerializedName("CountryId")
    val countryId: String? = null
) : Parcelable {
    /**
     * Arguments are positional. Their order must match writeToParcel exactly, since nothing in the
     * parcel labels a field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(countryCode)
        parcel.writeString(countryName)
        parcel.writeString(internationalPrefix)
        // Maximum is written before minimum, both here and in the reader. Both are ints, so
        // swapping only one side would silently exchange the two values rather than fail.
        parcel.writeInt(maximumNumbers)
        parcel.writeInt(minimumNumbers)
        parcel.writeString(nationalPrefix)
        parcel.writeString(nationalSignificantNumber)
        parcel.writeString(countryId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Sheet1> {
        override fun createFromParcel(parcel: Parcel): Sheet1 {
            return Sheet1(parcel)
        }

        override fun newArray(size: Int): Array<Sheet1?> {
            return arrayOfNulls(size)
        }
    }

}
