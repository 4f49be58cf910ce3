/*
 * Wraps a notification API response: a success flag, an optional nested NotificationData, and
 * three message strings. Gson reads these from the annotated JSON keys. The Parcel layout is
 * isSuccess as an int, then a presence flag and the nested payload, then the three strings, and
 * the constructor reads them back in exactly that order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NotificationList(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @SerializedName("Data")
    val notificationData: NotificationData? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null
) : Parcelable {
    /**
     * When the flag is 0, CREATOR is never called, so no nested bytes are consumed. When it is 1,
     * NotificationData.CREATOR reads from the current position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else NotificationData.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isSuccess) 1 else 0)
        // Presence flag followed by the inline payload
        if (notificationData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested object is written inline with no class name. The reader therefore has to
            // know its type in advance, which the constructor does by calling
            // NotificationData.CREATOR.
            notificationData.writeToParcel(parcel, flags)
        }
        parcel.writeString(message)
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationList> = object : Parcelable.Creator<NotificationList> {
            override fun createFromParcel(parcel: Parcel): NotificationList {
                return NotificationList(parcel)
            }

            override fun newArray(size: Int): Array<NotificationList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
