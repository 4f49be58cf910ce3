/*
 * Holds one task comment (a chat message) as decoded by Gson through its SerializedName keys, and
 * flattens it into an Android Parcel so it can be passed between components. writeToParcel and the
 * CREATOR's createFromParcel walk the fields in the same fixed order, so adding, removing or
 * reordering a field means changing both together, or every later read is shifted. Nullable Int
 * and Profile fields carry a presence flag, strings rely on Parcel's own null handling, and
 * booleans travel as 0 or 1 ints.
 */
package com.solvotor.extam.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Unlike the rest, the last three properties have no SerializedName key; they are still parceled,
 * in the same order as the others.
 */
data class ChatDataList(
    @SerializedName("TaskCommentId")
    var taskCommentId: String? = null,
    @SerializedName("TaskId")
    var taskId: Int? = 0,
    @SerializedName("FromUser")
    var fromUser: Profile.ProfileDataList? = null,
    @SerializedName("FromUserId")
    var fromUserId: Int? = 0,
    @SerializedName("CommentOn")
    var commentOn: String? = null,
    @SerializedName("CommentType")
    var commentType: Int? = 0,
    @SerializedName("DisplayCommentType")
    var displayCommentType: String? = null,
    @SerializedName("CommentText")
    var commentText: String? = null,
    @SerializedName("CommentFile")
    var commentFile: String? = null,
    @SerializedName("CommentFileBase64")
    var commentFileBase64: String? = null,
    @SerializedName("CommentFileUrl")
    var commentFileUrl: String? = null,
    @SerializedName("IsSeen")
    var isSeen: Boolean = false,

    var fileUri: Uri? = null,
    var addedItem: Boolean = false,
    var isItemSelected: Boolean = false,
) : Parcelable {
    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Android
     * framework requires on every Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<ChatDataList> {
        /**
         * For example, taskId 5 is written as 1 then 5, so the flag read returns 1 and the second
         * readInt yields 5; a null taskId is written as a lone 0, and nothing further is read for
         * it.
         */
        override fun createFromParcel(parcel: Parcel): ChatDataList {
            // Nullable values are preceded by an int flag: 0 = null, 1 = present
            return ChatDataList(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readParcelable<Uri>(ChatDataList::class.java.classLoader),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ChatDataList?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(taskCommentId)
        // Copying the var property into a local val lets Kotlin smart-cast it to a non-null Int
        // for writeInt.
        val taskId = this.taskId
        if (taskId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(taskId)
        }
        val fromUser = this.fromUser
        if (fromUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The profile's fields are written inline rather than through writeParcelable, so the
            // read side must call Profile.ProfileDataList.CREATOR directly instead of
            // readParcelable.
            fromUser.writeToParcel(parcel, flags)
        }
        val fromUserId = this.fromUserId
        if (fromUserId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fromUserId)
        }
        parcel.writeString(commentOn)
        val commentType = this.commentType
        if (commentType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(commentType)
        }
        parcel.writeString(displayCommentType)
        parcel.writeString(commentText)
        parcel.writeString(commentFile)
        parcel.writeString(commentFileBase64)
        parcel.writeString(commentFileUrl)
        // On reading, any nonzero int is taken as true.
        parcel.writeInt(if (isSeen) 1 else 0)
        // writeParcelable records the Uri's class name before its data, which is why the read side
        // supplies a class loader; a null Uri is written as a null marker and read back as null.
        parcel.writeParcelable(fileUri, flags)
        parcel.writeInt(if (addedItem) 1 else 0)
        parcel.writeInt(if (isItemSelected) 1 else 0)
    }

    /**
     * 0 declares that the parceled contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

}
