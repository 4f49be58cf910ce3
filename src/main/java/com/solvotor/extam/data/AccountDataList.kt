/*
 * Holds one company account as Gson reads it from the JSON keys named in SerializedName, and
 * carries it between components as a Parcelable. writeToParcel and the Parcel constructor must
 * agree on one sequence: 19 nullable strings, the user id, three flags stored as ints, decimal
 * places and plan id, then three more strings. Adding or reordering a field means changing both
 * places at the same position; otherwise every value after it lands in the wrong property.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * One company account of the user, with its settings and subscription. Gson fills it from the server JSON; it
 * is parcelled by hand in field order.
 */
data class AccountDataList(
    @SerializedName("AccountId") val accountId: String? = null,
    @SerializedName("AccountName") val accountName: String? = null,
    @SerializedName("AccountEmail") val accountEmail: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("Website") val website: String? = null,
    @SerializedName("Logo") val logo: String? = null,
    @SerializedName("LogoUrl") val logoUrl: String? = null,
    @SerializedName("TimeZoneName") val timeZoneName: String? = null,
    @SerializedName("CountryId") val countryId: String? = null,
    @SerializedName("AllowTransactionDays") val allowTransactionDays: String? = null,
    @SerializedName("CheckDuplicateEntryMinAmount") val checkDuplicateEntryMinAmount: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("Country") val country: String? = null,
    @SerializedName("ZipCode") val zipCode: String? = null,
    @SerializedName("Latitude") val latitude: String? = null,
    @SerializedName("Longitude") val longitude: String? = null,
    @SerializedName("CurrencySymbol") val currencySymbol: String? = null,
    @SerializedName("UserId") val userId: Int = 0,
    @SerializedName("IsAutoApprove") val isAutoApprove: Boolean = false,
    @SerializedName("AutoApproveAccountantTransaction") val autoApproveAccountantTransaction: Boolean = false,
    @SerializedName("AccountantCanReviseTransaction") val accountantCanReviseTransaction: Boolean = false,
    @SerializedName("DecimalPlaces") val decimalPlaces: Int = 0,
    @SerializedName("SubscriptionPlanId") val subscriptionPlanId: Int = 0,
    @SerializedName("SubscriptionPlanName") val subscriptionPlanName: String? = null,
    @SerializedName("SubscriptionNoOfUsers") val subscriptionNoOfUsers: String? = null,
    @SerializedName("SubscriptionExpiryDate") val subscriptionExpiryDate: String? = null
) : Parcelable {

    // Reads in exactly the order writeToParcel writes. For example, the 20th value is userId, and
    // the 21st to 23rd are the auto-approve and accountant flags.
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readInt(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
        parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString and readString carry null through, so an absent detail comes back as null
        // rather than an empty string.
        listOf(
            accountId, accountName, accountEmail, description, website, logo, logoUrl, timeZoneName, countryId,
            allowTransactionDays, checkDuplicateEntryMinAmount, address, city, state, country, zipCode, latitude,
            longitude, currencySymbol
        ).forEach { parcel.writeString(it) }
        // userId is written as a plain int right after the nineteen strings, matching the first
        // readInt of the constructor.
        parcel.writeInt(userId)
        // Booleans go out as 1 or 0, and the reader turns any non-zero int back into true.
        listOf(isAutoApprove, autoApproveAccountantTransaction, accountantCanReviseTransaction)
            .forEach { parcel.writeInt(if (it) 1 else 0) }
        parcel.writeInt(decimalPlaces)
        parcel.writeInt(subscriptionPlanId)
        // These three strings come after all the ints, matching the last three reads of the Parcel
        // constructor.
        parcel.writeString(subscriptionPlanName)
        parcel.writeString(subscriptionNoOfUsers)
        parcel.writeString(subscriptionExpiryDate)
    }

    // 0 declares that the parcel holds no file descriptors.
    override fun describeContents(): Int = 0

    // The companion is named CREATOR so Android's Parcel machinery finds the static CREATOR field
    // it needs to rebuild instances.
    companion object CREATOR : Parcelable.Creator<AccountDataList> {
        override fun createFromParcel(parcel: Parcel): AccountDataList = AccountDataList(parcel)

        /**
         * Returns an array of nulls of the requested size, as the Creator contract asks.
         */
        override fun newArray(size: Int): Array<AccountDataList?> = arrayOfNulls(size)
    }
}
