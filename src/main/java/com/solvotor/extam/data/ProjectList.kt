/*
 * Holds a JSON project-list response (success flag, project entries and message fields) and
 * flattens it to an Android Parcel and back. Both sides follow one layout: the boolean as 1 or 0,
 * the list count, each entry through ProjectDataList's own parcel code, and then three nullable
 * strings.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProjectList(
    @SerializedName("IsSuccess") val isSuccess: Boolean = false,

    @SerializedName("Data") val projectDataList: ArrayList<ProjectDataList>,

    @SerializedName("Message") val message: String? = null,
    @SerializedName("ErrorMessage") val errorMessage: String? = null,
    @SerializedName("Exception") val exception: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeInt(projectDataList.size)
        projectDataList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProjectList> {
        override fun createFromParcel(parcel: Parcel): ProjectList {
            // Any nonzero int reads as true, which matches the 1 or 0 written above.
            val isSuccess = parcel.readInt() != 0
            val size = parcel.readInt()
            // Capacity is preset from the parcelled count, and a count of 0 gives an empty list.
            val projectDataList = ArrayList<ProjectDataList>(size)
            for (i in 0 until size) {
                projectDataList.add(ProjectDataList.CREATOR.createFromParcel(parcel))
            }
            return ProjectList(
                isSuccess,
                projectDataList,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ProjectList?> {
            return arrayOfNulls(size)
        }
    }
}
