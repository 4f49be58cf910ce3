/*
 * Holds one customer as read from JSON and parcels it as twenty nullable strings, written and read
 * in declaration order. There are no numeric or boolean fields, so every slot on both sides is a
 * string and only the order has to match.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One customer of an account, with its contact details, documents and totals. */
data class CustomerDataList(
    @SerializedName("CustomerId") val customerId: String? = null,
    @SerializedName("CustomerName") val customerName: String? = null,
    @SerializedName("ContactPerson") val contactPerson: String? = null,
    @SerializedName("CountryCode") val countryCode: String? = null,
    @SerializedName("ContactNo") val contactNo: String? = null,
    @SerializedName("WhatsappContact") val whatsappContact: String? = null,
    @SerializedName("Email") val email: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("Zipcode") val zipcode: String? = null,
    @SerializedName("Country") val country: String? = null,
    @SerializedName("DefaultPictureUrl") val defaultPictureUrl: String? = null,
    @SerializedName("TaxationIdentityProof") val taxationIdentityProof: String? = null,
    @SerializedName("TaxationIdentityProofUrl") val taxationIdentityProofUrl: String? = null,
    @SerializedName("AddressProof") val addressProof: String? = null,
    @SerializedName("AddressProofUrl") val addressProofUrl: String? = null,
    @SerializedName("TotalPurchases") val totalPurchases: String? = null,
    @SerializedName("TotalPaid") val totalPaid: String? = null,
    @SerializedName("TotalBalance") val totalBalance: String? = null
) : Parcelable {

    /**
     * CustomerId and CustomerName repeat customerId and customerName. JvmName gives their getters
     * an Upper suffix because both pairs would otherwise compile to the same getter name.
     */
    val CustomerId: String? @JvmName("getCustomerIdUpper") get() = customerId
    val CustomerName: String? @JvmName("getCustomerNameUpper") get() = customerName

    /**
     * Reads the twenty strings in the order writeToParcel writes them, so customerId is first and
     * totalBalance last. A new field must go at the same position in both lists.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null, so absent details survive the trip as null.
        listOf(
            customerId, customerName, contactPerson, countryCode, contactNo, whatsappContact, email, address, city,
            state, zipcode, country, defaultPictureUrl, taxationIdentityProof, taxationIdentityProofUrl,
            addressProof, addressProofUrl, totalPurchases, totalPaid, totalBalance
        ).forEach { parcel.writeString(it) }
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so the Parcel machinery can find it when rebuilding a customer.
     */
    companion object CREATOR : Parcelable.Creator<CustomerDataList> {
        override fun createFromParcel(parcel: Parcel): CustomerDataList = CustomerDataList(parcel)

        override fun newArray(size: Int): Array<CustomerDataList?> = arrayOfNulls(size)
    }
}
