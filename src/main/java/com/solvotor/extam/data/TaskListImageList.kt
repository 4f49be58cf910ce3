/*
 * Holds one image attached to a task (its ids, caption, file name, Base64 content, URL, local Uri
 * and audit strings) and lets Android pass it between components as a Parcel. writeToParcel writes
 * the eleven fields in declaration order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.solvotor.extam.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class TaskListImageList(var taskImageId: Int = 0,
                             var taskId: Int = 0,
                             var imageCaption: String? = null,
                             var imageFile: String? = null,
                             var imageFileBase64: String? = null,
                             var imageFileUrl: String? = null,
                             val imageUri: Uri? = null,
                             var createdDate: String? = null,
                             var modifiedDate: String? = null,
                             var createdBy: String? = null,
                             var modifiedBy: String? = null,
                             ): Parcelable{
    /**
     * Kotlin evaluates these arguments left to right, so each read takes the next value from the
     * Parcel. The order must match writeToParcel exactly, because adding or moving a field on one
     * side shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(TaskListImageList::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(taskImageId)
        parcel.writeInt(taskId)
        parcel.writeString(imageCaption)
        parcel.writeString(imageFile)
        parcel.writeString(imageFileBase64)
        parcel.writeString(imageFileUrl)
        // writeParcelable writes a null marker when imageUri is null, so readParcelable in the
        // constructor gives back null for that case.
        parcel.writeParcelable(imageUri, flags)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskListImageList> {
        override fun createFromParcel(parcel: Parcel): TaskListImageList {
            return TaskListImageList(parcel)
        }

        override fun newArray(size: Int): Array<TaskListImageList?> {
            return arrayOfNulls(size)
        }
    }

}
