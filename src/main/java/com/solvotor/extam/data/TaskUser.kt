/*
 * Links a task to a sending and a receiving user, with a last-seen time and audit strings, mapped
 * from JSON keys through Gson's SerializedName and passable between components as a Parcel.
 * writeToParcel and the Parcel constructor, used by CREATOR, must walk the fields in the same
 * order. Each nested profile is preceded by an int flag.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TaskUser(
    @SerializedName("TaskUserId") var taskUserId: Int = 0,
    @SerializedName("TaskId") var taskId: Int = 0,
    @SerializedName("FromUserId") var fromUserId: Int = 0,
    @SerializedName("FromUser") var fromUser: Profile.ProfileDataList? = null,
    @SerializedName("ToUserId") var toUserId: Int = 0,
    @SerializedName("ToUser") var toUser: Profile.ProfileDataList? = null,
    @SerializedName("LastSeenOn") var lastSeenOn: String? = null,
    @SerializedName("CreatedDate") var createdDate: String? = null,
    @SerializedName("ModifiedDate") var modifiedDate: String? = null,
    @SerializedName("CreatedBy") var createdBy: String? = null,
    @SerializedName("ModifiedBy") var modifiedBy: String? = null
    ):  Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel) },
        parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel) },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(taskUserId)
        parcel.writeInt(taskId)
        parcel.writeInt(fromUserId)
        // The profile is written inline rather than through writeParcelable, so no class name goes
        // into the Parcel. The reader learns whether it is present only from this 0 or 1 flag.
        if (fromUser == null){
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            fromUser!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(toUserId)
        if (toUser == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            toUser!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(lastSeenOn)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskUser> {
        override fun createFromParcel(parcel: Parcel): TaskUser {
            return TaskUser(parcel)
        }

        override fun newArray(size: Int): Array<TaskUser?> {
            return arrayOfNulls(size)
        }
    }
}
