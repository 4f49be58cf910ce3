/*
 * Wraps a server reply made of a success flag, a list of TagDataList entries and three message
 * strings, keyed for Gson by @SerializedName, and parcels it by hand. The list is stored as a
 * count followed by each entry's raw fields, and createFromParcel reads it back in that exact
 * order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TagData(
        @field:SerializedName("IsSuccess") var isSuccess: Boolean = false,
        @field:SerializedName("Data") var tagDataArrayList: ArrayList<TagDataList>,
        @field:SerializedName("Message") var message: String? = null,
        @field:SerializedName("ErrorMessage") var errorMessage: String? = null,
        @field:SerializedName("Exception") var exception: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isSuccess) 1 else 0)
        // The count comes first so the reader knows how many entries to rebuild; two tags write 2
        // followed by fourteen strings.
        dest.writeInt(tagDataArrayList.size)
        tagDataArrayList.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeString(message)
        dest.writeString(errorMessage)
        dest.writeString(exception)
    }

    companion object CREATOR : Parcelable.Creator<TagData> {
        override fun createFromParcel(parcel: Parcel): TagData {
            val isSuccess = parcel.readInt() != 0
            val size = parcel.readInt()
            val list = ArrayList<TagDataList>(size)
            // Entries carry no type marker, so each is rebuilt directly through
            // TagDataList.createFromParcel.
            repeat(size) {
                list.add(TagDataList.createFromParcel(parcel))
            }
            val message = parcel.readString()
            val errorMessage = parcel.readString()
            val exception = parcel.readString()

            return TagData(isSuccess, list, message, errorMessage, exception)
        }

        override fun newArray(size: Int): Array<TagData?> {
            return arrayOfNulls(size)
        }
    }
}
