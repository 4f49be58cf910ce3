/*
 * Holds one pending invitation: the account and project it belongs to, who sent it to whom, and
 * its notification fields, all as nullable strings mapped from JSON keys by Gson. The class also
 * implements Parcelable, so an invitation can be put into Android Intents or Bundles.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order, because the parcel
 * carries values by position only, with no names.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PendingInvitationDataList(
    @SerializedName("AccountId")
    val accountId: String? = null,
    @SerializedName("AccountName")
    val accountName: String? = null,
    @SerializedName("AccountLogo")
    val accountLogo: String? = null,
    @SerializedName("AccountLogoUrl")
    val accountLogoUrl: String? = null,
    @SerializedName("ProjectId")
    val projectId: String? = null,
    @SerializedName("ProjectName")
    val projectName: String? = null,
    @SerializedName("ProjectLogo")
    val projectLogo: String? = null,
    @SerializedName("ProjectUTC")
    val projectUTC: String? = null,
    @SerializedName("ProjectLogoUrl")
    val projectLogoUrl: String? = null,
    @SerializedName("MemberId")
    val memberId: String? = null,
    @SerializedName("FromUserId")
    val fromUserId: String? = null,
    @SerializedName("FromUserName")
    val fromUserName: String? = null,
    @SerializedName("DefaultPicture")
    val defaultPicture: String? = null,
    @SerializedName("DefaultPictureUrl")
    val defaultPictureUrl: String? = null,
    @SerializedName("ToUserId")
    val toUserId: String? = null,
    @SerializedName("NotificationId")
    val notificationId: String? = null,
    @SerializedName("NotificationOn")
    val notificationOn: String? = null
) : Parcelable {

    /**
     * Writes all seventeen fields as strings in constructor order. writeString accepts null, so no
     * presence flags are needed here, unlike the nullable Int and Boolean in OrderList.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountId)
        parcel.writeString(accountName)
        parcel.writeString(accountLogo)
        parcel.writeString(accountLogoUrl)
        parcel.writeString(projectId)
        parcel.writeString(projectName)
        parcel.writeString(projectLogo)
        parcel.writeString(projectUTC)
        parcel.writeString(projectLogoUrl)
        parcel.writeString(memberId)
        parcel.writeString(fromUserId)
        parcel.writeString(fromUserName)
        parcel.writeString(defaultPicture)
        parcel.writeString(defaultPictureUrl)
        parcel.writeString(toUserId)
        parcel.writeString(notificationId)
        parcel.writeString(notificationOn)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PendingInvitationDataList> {
        override fun createFromParcel(parcel: Parcel): PendingInvitationDataList {
            // Relies on constructor arguments being evaluated left to right, so the n-th
            // readString fills the n-th property. Adding a field means adding one write and one
            // read at the same position; otherwise every later field shifts by one.
            return PendingInvitationDataList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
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

        /**
         * Returns an array of the requested size filled with nulls, which Parcelable.Creator needs
         * when unparcelling arrays of this type.
         */
        override fun newArray(size: Int): Array<PendingInvitationDataList?> {
            return arrayOfNulls(size)
        }
    }
}
