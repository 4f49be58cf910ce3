/*
 * Maps a vendor row from JSON and moves it through an Android Parcel. Every field except isLocked
 * is a nullable string, so writeToParcel writes 26 strings and then the flag as an int. The Parcel
 * constructor reads 26 strings and then the flag. The two sides are matched only by position, so
 * any field added or moved must change both in the same place.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One vendor of an account, with its contact, tax details, documents and purchase totals. */
data class VendorDataList(
    @SerializedName("VendorId") val vendorId: String? = null,
    @SerializedName("VendorName") val vendorName: String? = null,
    @SerializedName("ContactPerson") val contactPerson: String? = null,
    @SerializedName("CountryCode") val countryCode: String? = null,
    @SerializedName("MobileNo") val mobileNo: String? = null,
    @SerializedName("WhatsappContact") val whatsappContact: String? = null,
    @SerializedName("Email") val email: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("Zipcode") val zipcode: String? = null,
    @SerializedName("Country") val country: String? = null,
    @SerializedName("WebsiteUrl") val websiteUrl: String? = null,
    @SerializedName("GSTNo") val GSTNo: String? = null,
    @SerializedName("OpeningBalance") val openingBalance: String? = null,
    @SerializedName("CreditLimit") val creditLimit: String? = null,
    @SerializedName("CreditPeriod") val creditPeriod: String? = null,
    @SerializedName("Tags") val tags: String? = null,
    @SerializedName("DefaultPictureUrl") val defaultPictureUrl: String? = null,
    @SerializedName("TaxationIdentityProof") val taxationIdentityProof: String? = null,
    @SerializedName("TaxationIdentityProofUrl") val taxationIdentityProofUrl: String? = null,
    @SerializedName("AddressProof") val addressProof: String? = null,
    @SerializedName("AddressProofUrl") val addressProofUrl: String? = null,
    @SerializedName("TotalPurchases") val totalPurchases: String? = null,
    @SerializedName("TotalPaid") val totalPaid: String? = null,
    @SerializedName("TotalBalance") val totalBalance: String? = null,
    @SerializedName("IsLocked") val isLocked: Boolean = false
) : Parcelable {

    // The first 26 reads fill vendorId through totalBalance in declaration order, and the last
    // turns the int back into isLocked, where 1 gives true and 0 gives false.
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString also records null, so a vendor with no Email or Tags reads back with those
        // fields null rather than empty.
        listOf(
            vendorId, vendorName, contactPerson, countryCode, mobileNo, whatsappContact, email, address, city, state,
            zipcode, country, websiteUrl, GSTNo, openingBalance, creditLimit, creditPeriod, tags, defaultPictureUrl,
            taxationIdentityProof, taxationIdentityProofUrl, addressProof, addressProofUrl, totalPurchases,
            totalPaid, totalBalance
        ).forEach { parcel.writeString(it) }
        // isLocked follows totalBalance so that it matches the constructor's final readInt.
        parcel.writeInt(if (isLocked) 1 else 0)
    }

    override fun describeContents(): Int = 0

    // The companion's name supplies the static CREATOR field that Android looks up to rebuild a
    // VendorDataList.
    companion object CREATOR : Parcelable.Creator<VendorDataList> {
        override fun createFromParcel(parcel: Parcel): VendorDataList = VendorDataList(parcel)

        override fun newArray(size: Int): Array<VendorDataList?> = arrayOfNulls(size)
    }
}
