/*
 * Holds one task record whose fields Gson fills from the JSON keys named in the annotations, and
 * lets Android pass that record between components as a Parcelable. writeToParcel flattens the
 * fields in declaration order, and CREATOR.createFromParcel reads them back in exactly that order
 * as positional constructor arguments, so both sides must always change together. Nullable Ints
 * and nested objects carry a leading 0/1 presence flag. Strings rely on the parcel's own null
 * handling. The two lists are written as a count followed by each element.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The defaults apply only when Kotlin code calls the constructor and leaves arguments out.
 * createFromParcel passes every argument by position, so reordering or inserting a parameter here
 * shifts every read that follows it.
 */
data class TaskDataList(

    @SerializedName("AccountId")
    val accountId: Int? = 0,

    @SerializedName("CreatedBy")
    val createdBy: Int? = 0,

    @SerializedName("CreatedDate")
    val createdDate: String? = null,

    @SerializedName("EndDate")
    val endDate: String? = null,

    @SerializedName("FromUser")
    val fromUser: Profile.ProfileDataList? = null,

    @SerializedName("FromUserId")
    val fromUserId: Int? = 0,

    @SerializedName("ModifiedBy")
    val modifiedBy: Int? = 0,

    @SerializedName("ModifiedDate")
    val modifiedDate: String? = null,

    @SerializedName("NotificationText")
    val notificationText: String? = null,

    @SerializedName("Project")
    val projectDataList: ProjectDataList? = null,

    @SerializedName("ProjectId")
    val projectId: Int? = 0,

    @SerializedName("StartDate")
    val startDate: String? = null,

    @SerializedName("Status")
    val status: Int? = 0,

    @SerializedName("Priority")
    val priority: Int? = 0,

    @SerializedName("DisplayPriority")
    val displayPriority: String? = null,

    @SerializedName("LastCommentOn")
    val lastCommentOn: String? = null,

    @SerializedName("LastSeenOn")
    val lastSeenOn: String? = null,

    @SerializedName("UnreadComments")
    val unreadComments: Int = 0,

    @SerializedName("SubmittedBy")
    val submittedBy: Int? = 0,

    @SerializedName("SubmittedOn")
    val submittedOn: String? = null,

    @SerializedName("TaskDescription")
    val taskDescription: String? = null,

    @SerializedName("TaskId")
    val taskId: Int? = 0,

    @SerializedName("TaskImages")
    val taskImages: ArrayList<TaskImage> = ArrayList(),

    @SerializedName("TaskUsers")
    val taskUsers: ArrayList<TaskUser> = ArrayList(),

    @SerializedName("TaskTitle")
    val taskTitle: String? = null,

    ) : Parcelable {

    // Nullable values are written as a presence flag (0/1) followed by the value
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Example: accountId = 7 writes 1 and then 7, while null writes a single 0. On that 0 the
        // reader skips the value read, which keeps the stream aligned.
        if (accountId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(accountId!!)
        }
        if (createdBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(createdBy!!)
        }
        // writeString accepts null and readString gives null back, so Strings need no presence
        // flag.
        parcel.writeString(createdDate)
        parcel.writeString(endDate)
        // After its flag, the nested profile writes its own fields inline, and the reader must
        // call Profile.ProfileDataList.CREATOR at the same position to consume them.
        if (fromUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            fromUser?.writeToParcel(parcel, flags)
        }
        if (fromUserId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fromUserId!!)
        }
        if (modifiedBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(modifiedBy!!)
        }
        parcel.writeString(modifiedDate)
        parcel.writeString(notificationText)
        // This follows the same flag-then-inline pattern as fromUser. ProjectDataList.CREATOR on
        // the reading side must consume exactly what writeToParcel emits here.
        if (projectDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            projectDataList?.writeToParcel(parcel, flags)
        }
        if (projectId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(projectId!!)
        }
        parcel.writeString(startDate)
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(status!!)
        }
        if (priority == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(priority!!)
        }
        parcel.writeString(displayPriority)
        parcel.writeString(lastCommentOn)
        parcel.writeString(lastSeenOn)
        // unreadComments is a non-null Int, so it is written bare with no flag and read back with
        // a single readInt.
        parcel.writeInt(unreadComments)
        if (submittedBy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(submittedBy!!)
        }
        parcel.writeString(submittedOn)
        parcel.writeString(taskDescription)
        if (taskId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(taskId!!)
        }
        // Write the size of the list first
        parcel.writeInt(taskImages.size)
// Write each element in the list
        for (image in taskImages) {
            // Each TaskImage writes its fields inline with no per-element flag, so no element may
            // be null. An empty list writes only the count 0, and the reader's repeat then runs
            // zero times.
            image.writeToParcel(parcel, flags)
        }

        // The user list follows directly after the last image record, using the same
        // count-then-elements layout.
        parcel.writeInt(taskUsers.size)
        for (user in taskUsers) {
            user.writeToParcel(parcel, flags)
        }

        // taskTitle is written last, which matches the reader's final readString.
        parcel.writeString(taskTitle)
    }

    // Returning 0 declares that the parcel holds no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR makes Kotlin emit a static field with that name, and Android's
    // Parcelable lookup requires that field.
    companion object CREATOR : Parcelable.Creator<TaskDataList> {
        override fun createFromParcel(parcel: Parcel): TaskDataList {
            // In each conditional argument, the first readInt consumes the flag and the second
            // consumes the value. Kotlin evaluates arguments left to right, so the read order
            // mirrors the write order.
            return TaskDataList(
                if (parcel.readInt() == 0) null else parcel.readInt(),  // accountId
                if (parcel.readInt() == 0) null else parcel.readInt(),  // createdBy
                parcel.readString(),  // createdDate
                parcel.readString(),  // endDate
                if (parcel.readInt() == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel),  // fromUser
                if (parcel.readInt() == 0) null else parcel.readInt(),  // fromUserId
                if (parcel.readInt() == 0) null else parcel.readInt(),  // modifiedBy
                parcel.readString(),  // modifiedDate
                parcel.readString(),  // notificationText
                if (parcel.readInt() == 0) null else ProjectDataList.CREATOR.createFromParcel(parcel),  // projectDataList
                if (parcel.readInt() == 0) null else parcel.readInt(),  // projectId
                parcel.readString(),  // startDate
                if (parcel.readInt() == 0) null else parcel.readInt(),  // status
                if (parcel.readInt() == 0) null else parcel.readInt(),  // priority
                parcel.readString(),  // displayPriority
                parcel.readString(),  // lastCommentOn
                parcel.readString(),  // lastSeenOn
                parcel.readInt(),  // unreadComments
                if (parcel.readInt() == 0) null else parcel.readInt(),  // submittedBy
                parcel.readString(),  // submittedOn
                parcel.readString(),  // taskDescription
                if (parcel.readInt() == 0) null else parcel.readInt(),  // taskId
                parcel.readInt().let { size ->
                    ArrayList<TaskImage>(size).apply {
                        // size is the count written before the elements. For example, with size 2,
                        // two TaskImage records are read back to back, and the next readInt is
                        // then the user count.
                        repeat(size) { add(TaskImage.CREATOR.createFromParcel(parcel)) }
                    }
                },  // taskImages
                parcel.readInt().let { size ->
                    ArrayList<TaskUser>(size).apply {
                        repeat(size) { add(TaskUser.CREATOR.createFromParcel(parcel)) }
                    }
                },  // taskUsers
                parcel.readString()  // taskTitle
            )
        }

        /**
         * This returns an array of the requested length with every slot null.
         */
        override fun newArray(size: Int): Array<TaskDataList?> {
            return arrayOfNulls(size)
        }
    }


}
