/*
 * Holds one image record for a task: identifiers, caption, the image as a file name, Base64 text
 * or URL, and audit fields. Gson fills the fields from JSON keys named in the SerializedName
 * annotations, and every field has a default, so keys missing from the JSON leave 0 or null. The
 * class is Parcelable so it can be passed between Android components: writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TaskImage(@SerializedName("TaskImageId")
                     var taskImageId: Int = 0,
                     @SerializedName("TaskId")
                     var taskId: Int = 0,
                     @SerializedName("ImageCaption")
                     var imageCaption: String?=null,
                     @SerializedName("ImageFile")
                     var imageFile: String?=null,
                     @SerializedName("ImageFileBase64")
                     var imageFileBase64: String?=null,
                     @SerializedName("ImageFileUrl")
                     var imageFileUrl: String?=null,
                     @SerializedName("CreatedDate")
                     var createdDate: String?=null,
                     @SerializedName("ModifiedDate")
                     var modifiedDate: String?=null,
                     @SerializedName("CreatedBy")
                     var createdBy: String?=null,
                     @SerializedName("ModifiedBy")
                     var modifiedBy: String?=null) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them: two ints, then eight nullable
     * strings; reordering either side would shift each value into the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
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
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the companion by the name CREATOR to rebuild instances; newArray returns an
     * all-null array of the requested size for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<TaskImage> {
        override fun createFromParcel(parcel: Parcel): TaskImage {
            return TaskImage(parcel)
        }

        override fun newArray(size: Int): Array<TaskImage?> {
            return arrayOfNulls(size)
        }
    }
}
