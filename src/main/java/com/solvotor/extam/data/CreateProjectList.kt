/*
 * Models a server response envelope with a success flag, a nested ProjectDataList payload and
 * optional message strings, and parcels it field by field.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CreateProjectList(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @SerializedName("Data")
    val projectDataList: ProjectDataList,
    @SerializedName("Message")
    val message: String?= null,
    @SerializedName("ErrorMessage")
    val errorMessage: String?= null,
    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean goes out as an int, 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isSuccess) 1 else 0)

        // The nested payload is written inline between the flag and the strings, so the reader
        // must call the ProjectDataList creator at that same point.
        projectDataList.writeToParcel(parcel, flags)
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CreateProjectList> {
        override fun createFromParcel(parcel: Parcel): CreateProjectList {
            return CreateProjectList(
                parcel.readInt() != 0,
                ProjectDataList.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CreateProjectList?> {
            return arrayOfNulls(size)
        }
    }
}
