/*
 * Holds a user record that Gson fills from JSON, with each property mapped to its JSON key by
 * @SerializedName, and lets that record pass between Android components as a hand-written
 * Parcelable. writeToParcel flattens every field into the parcel in declaration order.
 * CREATOR.createFromParcel rebuilds the object by reading the same sequence back by position.
 * Nothing in the parcel names the fields, so both methods must keep the same order and encoding,
 * and any added, removed or reordered property must be changed in both.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LoginUserData(
    @SerializedName("Accounts") val accountDataList: ArrayList<AccountDataList> = arrayListOf(),
    @SerializedName("AppLockPin") val appLockPin: String? = null,
    @SerializedName("AppVersion") val appVersion: String? = null,
    @SerializedName("ContactLastDate") val contactLastDate: String? = null,
    @SerializedName("AppVersionIsMandatory") val appVersionIsMandatory: Boolean = false,
    @SerializedName("AppVersionName") val appVersionName: String? = null,
    @SerializedName("CountryCode") val countryCode: String? = null,
    @SerializedName("CurrentAccountId") var currentAccountId: Int? = null,
    @SerializedName("DefaultPicture") val defaultPicture: String? = null,
    @SerializedName("DefaultPictureUrl") val defaultPictureUrl: String? = null,
    @SerializedName("DisplayStatus") val displayStatus: String? = null,
    @SerializedName("Email") val email: String? = null,
    @SerializedName("Gender") val gender: String? = null,
    @SerializedName("HasPendingInvitations") val hasPendingInvitations: Boolean = false,
    @SerializedName("IsOnJob") val isOnJob: Boolean? = null,
    @SerializedName("MobileNo") val mobileNo: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Status") val status: Int? = null,
    @SerializedName("Token") val token: String? = null,
    @SerializedName("UserId") val userId: Int? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The account list is written as its size followed by each element's own parcel form. The
        // reader takes the size and calls AccountDataList.CREATOR that many times, so that creator
        // must consume exactly what AccountDataList.writeToParcel produced, or every later field
        // is read out of place.
        parcel.writeInt(accountDataList.size)
        accountDataList.forEach { it.writeToParcel(parcel, flags) }
        // writeString accepts null and readString returns it, so the nullable String fields need
        // no presence flag.
        parcel.writeString(appLockPin)
        parcel.writeString(appVersion)
        parcel.writeString(contactLastDate)
        // Non-null booleans take one int, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        parcel.writeInt(if (appVersionIsMandatory) 1 else 0)
        parcel.writeString(appVersionName)
        parcel.writeString(countryCode)
        // Nullable values are written as a presence flag followed by the value
        currentAccountId?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
        parcel.writeString(defaultPicture)
        parcel.writeString(defaultPictureUrl)
        parcel.writeString(displayStatus)
        parcel.writeString(email)
        parcel.writeString(gender)
        parcel.writeInt(if (hasPendingInvitations) 1 else 0)
        // isOnJob is a nullable Boolean, so it takes up to two ints: null writes 0, true writes 1
        // then 1, and false writes 1 then 0.
        isOnJob?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        parcel.writeString(mobileNo)
        parcel.writeString(name)
        status?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
        parcel.writeString(token)
        userId?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginUserData> {
            // Arguments are positional and follow the constructor order, which matches the write
            // order. For example, a currentAccountId of 42 is read as flag 1 then 42, while a flag
            // of 0 yields null and consumes only one int.
            override fun createFromParcel(parcel: Parcel): LoginUserData = LoginUserData(
                ArrayList<AccountDataList>().apply { repeat(parcel.readInt()) { add(AccountDataList.CREATOR.createFromParcel(parcel)) } },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )

            override fun newArray(size: Int): Array<LoginUserData?> = arrayOfNulls(size)
        }
    }
}
