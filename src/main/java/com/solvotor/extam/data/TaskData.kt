/*
 * Wraps a service response made of a success flag, an optional TaskDataList payload and three
 * message strings, and makes it Parcelable. The nested payload is written inline into the same
 * parcel, after an int marker that records whether it is present. Reading has to follow the exact
 * write order so the nested object is read at the right position.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TaskData(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @SerializedName("Data")
    val taskDataList: TaskDataList? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {
    /**
     * Read order is success flag, marker, optional payload, then message, errorMessage and
     * exception.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        // A presence flag precedes the nested list
        if (parcel.readInt() == 0) null else TaskDataList.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // For a null list the parcel holds only success, 0 and the three strings, so the reader
        // skips the payload.
        if (taskDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The payload's fields go straight into this parcel, so TaskDataList.CREATOR must read
            // them from the same position.
            taskDataList.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskData> {
        override fun createFromParcel(parcel: Parcel): TaskData {
            return TaskData(parcel)
        }

        override fun newArray(size: Int): Array<TaskData?> {
            return arrayOfNulls(size)
        }
    }
}
