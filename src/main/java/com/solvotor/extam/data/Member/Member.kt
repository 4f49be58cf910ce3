/*
 * Holds a server response envelope that Gson fills from keys such as "IsSuccess", "Data" and
 * "TotalRecord", and makes it Parcelable so it can travel in a Bundle or Intent. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order, because a Parcel
 * carries no field names.
 */
package com.solvotor.extam.data.Member

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Member(

    @field:SerializedName("Data")
    val memberData: MemberData? = null,

    @field:SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @field:SerializedName("Exception")
    val exception: String? = null,

    @field:SerializedName("IsSuccess")
    val isSuccess: Boolean = false,

    @field:SerializedName("Message")
    val message: String? = null,

    @field:SerializedName("TotalRecord")
    val totalRecord: Int? = null

) : Parcelable {

    /**
     * The field order written here is the format: the flagged memberData, then errorMessage,
     * exception, isSuccess as 1 or 0, message, and the flagged totalRecord.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are preceded by a presence flag
        if (memberData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // MemberData writes its own fields inline right after the flag, so MemberData.CREATOR
            // must read back exactly what this call writes.
            memberData.writeToParcel(parcel, flags)
        }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeString(message)
        if (totalRecord == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(totalRecord)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Member> {
        override fun createFromParcel(parcel: Parcel): Member {
            // Each flag read as 0 yields null and skips the value; for example, a parcel that
            // starts with 1 has its next values read as a MemberData.
            return Member(
                if (parcel.readInt() == 0) null else MemberData.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Member?> {
            return arrayOfNulls(size)
        }
    }
}
