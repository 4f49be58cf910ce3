/*
 * Carries a response envelope with a list of MembersSummaryDataList entries, mapped from JSON keys
 * by SerializedName, and makes it Parcelable. The reader in CREATOR must take values in exactly
 * the order writeToParcel writes them, because a mismatch would shift every later read.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MemberSummaryList(
    @SerializedName("IsSuccess") val isSuccess: Boolean = false,
    @SerializedName("Data") val membersDataList: ArrayList<MembersSummaryDataList>,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("ErrorMessage") val errorMessage: String? = null,
    @SerializedName("Exception") val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // This is a length prefix: a three-element list puts 3 here, and createFromParcel then
        // calls MembersSummaryDataList.CREATOR three times before it reads the strings.
        parcel.writeInt(membersDataList.size)
        for (mDataList in membersDataList)
            mDataList.writeToParcel(parcel, flags)
        // Null strings are allowed here, and readString returns null for them.
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField makes CREATOR a plain static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<MemberSummaryList> {
            override fun createFromParcel(parcel: Parcel): MemberSummaryList {
                val isSuccess = parcel.readInt() != 0
                val mDataListSize = parcel.readInt()
                val mDataList = ArrayList<MembersSummaryDataList>(mDataListSize)
                for (i in 0 until mDataListSize)
                    mDataList.add(MembersSummaryDataList.CREATOR.createFromParcel(parcel))
                val message = parcel.readString()
                val errorMessage = parcel.readString()
                val exception = parcel.readString()

                return MemberSummaryList(isSuccess, mDataList, message, errorMessage, exception)
            }

            override fun newArray(size: Int): Array<MemberSummaryList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
