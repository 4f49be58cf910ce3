/*
 * Carries a single project id between Gson's JSON mapping and an Android Parcel, so a membership
 * result can travel in an Intent or Bundle; the Parcel constructor reads back exactly the one
 * string that writeToParcel writes.
 */
package com.solvotor.extam.data.Member

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** The project membership that projectmembers/getmember returns. */
data class MemberData(
    @SerializedName("ProjectId") val projectId: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MemberData> {
        override fun createFromParcel(parcel: Parcel): MemberData = MemberData(parcel)

        override fun newArray(size: Int): Array<MemberData?> = arrayOfNulls(size)
    }
}
