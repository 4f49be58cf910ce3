/*
 * Wraps one server response: a success flag, the chat comments under the "Data" key, and message,
 * error and exception strings. For parceling, the list is written as its size followed by each
 * ChatDataList's own fields inline. createFromParcel reads these back in exactly that order, so
 * the two methods must change together.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChatList(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @SerializedName("Data")
    val chatDataList: ArrayList<ChatDataList>,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ChatList> {
        override fun createFromParcel(parcel: Parcel): ChatList {
            val isSuccess = parcel.readInt() != 0
            // For example, with three comments the writer emits 3 and then three item blocks;
            // reading 3 presizes the list and calls ChatDataList's creator three times, each call
            // consuming exactly one block.
            val size = parcel.readInt()
            val chatDataList = ArrayList<ChatDataList>(size)
            for (i in 0 until size) {
                chatDataList.add(ChatDataList.CREATOR.createFromParcel(parcel))
            }
            val message = parcel.readString()
            val errorMessage = parcel.readString()
            val exception = parcel.readString()
            return ChatList(isSuccess, chatDataList, message, errorMessage, exception)
        }

        override fun newArray(size: Int): Array<ChatList?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        parcel.writeInt(chatDataList.size)
        for (item in chatDataList) {
            item.writeToParcel(parcel, flags)
        }
        // The strings follow the list, so they can only be read back after every item block has
        // been consumed.
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

}
