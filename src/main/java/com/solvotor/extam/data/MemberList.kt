/*
 * Holds a server response envelope, with JSON keys mapped by the SerializedName annotations, and
 * lets it pass through a Parcel. writeToParcel and CREATOR.createFromParcel mirror each other, so
 * the flag, the list length, each element, then message, errorMessage and exception must keep the
 * same order on both sides.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MemberList(
    @SerializedName("IsSuccess") val isSuccess: Boolean = false,
    @SerializedName("Data") val membersDataList: ArrayList<MembersDataList>,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("ErrorMessage") val errorMessage: String? = null,
    @SerializedName("Exception") val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The flag is stored as an int, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isSuccess) 1 else 0)
        // Writing the count first tells the reader how many elements follow; an empty list writes
        // 0, and the reading loop then runs no times.
        parcel.writeInt(membersDataList.size)
        for (mDataList in membersDataList)
            mDataList.writeToParcel(parcel, flags)
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MemberList> {
            override fun createFromParcel(parcel: Parcel): MemberList {
                val isSuccess = parcel.readInt() != 0
                val mDataListSize = parcel.readInt()
                val mDataList = ArrayList<MembersDataList>(mDataListSize)
                for (i in 0 until mDataListSize)
                    mDataList.add(MembersDataList.CREATOR.createFromParcel(parcel))
                val message = parcel.readString()
                val errorMessage = parcel.readString()
                val exception = parcel.readString()

                return MemberList(isSuccess, mDataList, message, errorMessage, exception)
            }

            override fun newArray(size: Int): Array<MemberList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
