/*
 * Carries a JSON response, mapped by its Gson field names, that holds a success flag, a list of
 * pending-invitation entries and three optional text fields, and lets it pass through an Android
 * Parcel. writeToParcel emits the values in a fixed order, and CREATOR.createFromParcel reads them
 * back in that same order, handing each list element to PendingInvitationDataList's own parcel
 * methods. A change to either side must be mirrored in the other.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PendingInvitationList(
    @SerializedName("IsSuccess") val isSuccess: Boolean = false,

    @SerializedName("Data") val pendingInvitationDataList: ArrayList<PendingInvitationDataList>,

    @SerializedName("Message") val message: String? = null,
    @SerializedName("ErrorMessage") val errorMessage: String? = null,
    @SerializedName("Exception") val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // The count goes before the elements so the reader knows how many entries to decode before
        // it reaches the strings.
        parcel.writeInt(pendingInvitationDataList.size)
        pendingInvitationDataList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    /**
     * Zero means no file descriptors or other special objects are flattened.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PendingInvitationList> {
        override fun createFromParcel(parcel: Parcel): PendingInvitationList {
            val isSuccess = parcel.readInt() != 0
            val size = parcel.readInt()
            val pendingInvitationDataList = ArrayList<PendingInvitationDataList>(size)
            for (i in 0 until size) {
                pendingInvitationDataList.add(PendingInvitationDataList.CREATOR.createFromParcel(parcel))
            }
            return PendingInvitationList(
                isSuccess,
                pendingInvitationDataList,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PendingInvitationList?> {
            return arrayOfNulls(size)
        }
    }
}
