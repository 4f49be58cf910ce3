/*
 * Holds one task record that Gson fills from JSON, using the PascalCase keys in the SerializedName
 * annotations, and lets it pass between Android components as a Parcelable. writeToParcel writes
 * every property into the parcel in declaration order. The nested Creator rebuilds an instance by
 * reading that same sequence back, by position, into the constructor. The two sides share nothing
 * but this order, so adding, removing or reordering a property means changing both together, or
 * every later read lands on the wrong value.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Any instance built through it keeps these defaults for JSON keys that are absent: 0 for numbers
 * and null for text and nested objects.
 */
data class TasksDataList(

    @field:SerializedName("AccountId")
    val accountId: Int? = 0,

    @field:SerializedName("CreatedBy")
    val createdBy: Int? = 0,

    @field:SerializedName("CreatedDate")
    val createdDate: String? = null,

    @field:SerializedName("EndDate")
    val endDate: String? = null,

    @field:SerializedName("FromUser")
    val fromUser: Profile.ProfileDataList? = null,

    @field:SerializedName("FromUserId")
    val fromUserId: Int? = 0,

    @field:SerializedName("ModifiedBy")
    val modifiedBy: Int? = 0,

    @field:SerializedName("ModifiedDate")
    val modifiedDate: String? = null,

    @field:SerializedName("NotificationText")
    val notificationText: String? = null,

    @field:SerializedName("Project")
    val projectDataList: ProjectDataList? = null,

    @field:SerializedName("ProjectId")
    val projectId: Int? = 0,

    @field:SerializedName("StartDate")
    val startDate: String? = null,

    @field:SerializedName("Status")
    val status: Int? = 0,

    @field:SerializedName("Priority")
    val priority: Int? = 0,

    @field:SerializedName("DisplayPriority")
    val displayPriority: String? = null,

    @field:SerializedName("LastCommentOn")
    val lastCommentOn: String? = null,

    @field:SerializedName("LastSeenOn")
    val lastSeenOn: String? = null,

    @field:SerializedName("UnreadComments")
    var unreadComments: Int = 0,

    @field:SerializedName("SubmittedBy")
    val submittedBy: Int? = 0,

    @field:SerializedName("SubmittedOn")
    val submittedOn: String? = null,

    @field:SerializedName("TaskDescription")
    val taskDescription: String? = null,

    @field:SerializedName("TaskId")
    val taskId: Int? = 0,

    @field:SerializedName("TaskTitle")
    val taskTitle: String? = null
) : Parcelable {

    // The record length varies with the data. For example, accountId = 5 writes 1 and then 5,
    // while a null accountId writes only a single 0.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (accountId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(accountId)
        }
        if (createdBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(createdBy)
        }
        // writeString accepts null directly and readString returns it as null, so strings need no
        // separate presence marker.
        parcel.writeString(createdDate)
        parcel.writeString(endDate)
        if (fromUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested profile writes its own fields inline right after the marker, so
            // Profile.ProfileDataList.CREATOR must read back exactly what that call writes.
            fromUser.writeToParcel(parcel, flags)
        }
        if (fromUserId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fromUserId)
        }
        if (modifiedBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(modifiedBy)
        }
        parcel.writeString(modifiedDate)
        parcel.writeString(notificationText)
        if (projectDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested project object is written inline the same way and is read back through
            // ProjectDataList.CREATOR.
            projectDataList.writeToParcel(parcel, flags)
        }
        if (projectId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(projectId)
        }
        parcel.writeString(startDate)
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(status)
        }
        if (priority == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(priority)
        }
        parcel.writeString(displayPriority)
        parcel.writeString(lastCommentOn)
        parcel.writeString(lastSeenOn)
        // unreadComments is a non-null var, so it is written bare and read back with a single
        // plain readInt. Whatever value it holds at write time is the one that travels.
        parcel.writeInt(unreadComments)
        if (submittedBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(submittedBy)
        }
        parcel.writeString(submittedOn)
        parcel.writeString(taskDescription)
        if (taskId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(taskId)
        }
        parcel.writeString(taskTitle)
    }

    // Returns 0 because no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TasksDataList> {
        // Nullable values are preceded by a presence flag (0 = null)
        override fun createFromParcel(parcel: Parcel): TasksDataList {
            // Kotlin evaluates arguments left to right, so each marker readInt runs before the
            // value it guards. The argument order must match both the constructor parameter order
            // and the write order above.
            return TasksDataList(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else ProjectDataList.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()
            )
        }

        /**
         * Used by the framework to allocate typed arrays when it unparcels a list of these
         * records.
         */
        override fun newArray(size: Int): Array<TasksDataList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TasksDataList> = Creator()
    }

}
