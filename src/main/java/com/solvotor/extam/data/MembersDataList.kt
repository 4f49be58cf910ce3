/*
 * Maps a membership row from JSON through the SerializedName keys and moves it through an Android
 * Parcel. The Parcel constructor and writeToParcel form a pair, and the Parcel is read back purely
 * by position. Both must therefore keep the same field order and the same write method per field,
 * with the nested profile written last.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One membership of a user in a project, with the member's profile. */
data class MembersDataList(
    @SerializedName("MemberId") val memberId: String? = null,
    @SerializedName("ProjectId") val projectId: String? = null,
    @SerializedName("FromUserId") val fromUserId: String? = null,
    @SerializedName("ToUserId") val toUserId: Int? = null,
    @SerializedName("UserId") val userId: Int? = null,
    @SerializedName("MobileNo") val mobileNo: String? = null,
    @SerializedName("RoleId") val roleId: Int? = null,
    @SerializedName("Status") val status: Int? = null,
    @SerializedName("ActionType") val actionType: String? = null,
    @SerializedName("User") val profileDataList: Profile.ProfileDataList? = null
) : Parcelable {

    /**
     * The Int? fields go through readValue, whose type tag lets a null come back as null; the cast
     * to Int? turns the returned Any? back into the field type, for example a written null
     * toUserId reads back as null instead of 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(), parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readString(),
        parcel.readParcelable(Profile.ProfileDataList::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(memberId, projectId, fromUserId).forEach { parcel.writeString(it) }
        listOf(toUserId, userId).forEach { parcel.writeValue(it) }
        parcel.writeString(mobileNo)
        listOf(roleId, status).forEach { parcel.writeValue(it) }
        parcel.writeString(actionType)
        // writeParcelable records the object's class before its contents, so either a null profile
        // or a ProfileDataList comes back unchanged through the matching readParcelable call in
        // the constructor.
        parcel.writeParcelable(profileDataList, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MembersDataList> {
        override fun createFromParcel(parcel: Parcel): MembersDataList = MembersDataList(parcel)

        override fun newArray(size: Int): Array<MembersDataList?> = arrayOfNulls(size)
    }
}
