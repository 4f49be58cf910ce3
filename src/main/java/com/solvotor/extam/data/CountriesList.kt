/*
 * Holds one country record that Gson fills from JSON keys such as "CountryName", and lets it
 * travel between Android components as a Parcelable. All ten fields are nullable strings, so both
 * directions use writeString and readString in one fixed order. A missing JSON key simply stays
 * null and round-trips as null.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CountriesList(
    @SerializedName("Index")
    val index: String? = null,
    @SerializedName("CountryId")
    val countryId: String? = null,
    @SerializedName("CountryName")
    val countryName: String? = null,
    @SerializedName("CountryCode")
    val countryCode: String? = null,
    @SerializedName("Currency")
    val currency: String? = null,
    @SerializedName("CurrencySymbol")
    val currencySymbol: String? = null,
    @SerializedName("CurrencyName")
    val currencyName: String? = null,
    @SerializedName("CurrencyDigitalCode")
    val currencyDigitalCode: String? = null,
    @SerializedName("CountryFlag")
    val countryFlag: String? = null,
    @SerializedName("CreatedDate")
    val createdDate: String? = null
) : Parcelable {

    /**
     * The field order here is the wire format, because createFromParcel reads by position. A new
     * field must be appended at the same position in both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(index)
        parcel.writeString(countryId)
        parcel.writeString(countryName)
        parcel.writeString(countryCode)
        parcel.writeString(currency)
        parcel.writeString(currencySymbol)
        parcel.writeString(currencyName)
        parcel.writeString(currencyDigitalCode)
        parcel.writeString(countryFlag)
        parcel.writeString(createdDate)
    }

    /**
     * Returning 0 declares that no file descriptors are among the parcelled fields.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountriesList> {
        /**
         * The positional arguments map to index, countryId, countryName, countryCode, currency,
         * currencySymbol, currencyName, currencyDigitalCode, countryFlag and createdDate, matching
         * the ten writes above.
         */
        override fun createFromParcel(parcel: Parcel): CountriesList {
            return CountriesList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CountriesList?> {
            return arrayOfNulls(size)
        }
    }


}
