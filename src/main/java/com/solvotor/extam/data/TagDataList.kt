/*
 * Holds one tag row as nullable strings: account, project and user ids, the tag text, an amount
 * and a date range, filled by Gson from the keys named in @SerializedName. It is a plain class, so
 * equals compares identity rather than field values.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The keys fromDate and toDate start lowercase, unlike the other keys, and Gson matches names
 * exactly.
 */
class TagDataList(

        @field:SerializedName("AccountId")
        var accountId: String? = null,

        @field:SerializedName("ProjectId")
        var projectId: String? = null,

        @field:SerializedName("Tag")
        var tag: String? = null,

        @field:SerializedName("Amount")
        var amount: String? = null,

        @field:SerializedName("UserId")
        var userId: String? = null,

        @field:SerializedName("fromDate")
        var fromDate: String? = null,

        @field:SerializedName("toDate")
        var toDate: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes seven strings in constructor order; createFromParcel and TagData's list reader both
     * rely on this exact sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accountId)
        dest.writeString(projectId)
        dest.writeString(tag)
        dest.writeString(amount)
        dest.writeString(userId)
        dest.writeString(fromDate)
        dest.writeString(toDate)
    }

    companion object CREATOR : Parcelable.Creator<TagDataList> {
        override fun createFromParcel(parcel: Parcel): TagDataList {
            return TagDataList(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TagDataList?> {
            return arrayOfNulls(size)
        }
    }
}
