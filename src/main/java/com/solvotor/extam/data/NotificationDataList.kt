/*
 * Holds one notification record that Gson fills from the JSON keys named in the annotations. It
 * can also be passed between Android components through a Parcel. writeToParcel writes the ten
 * fields in declaration order, and the Parcel constructor reads them back in that same order, so
 * the two must always change together. CREATOR is the hook Android uses to rebuild an instance
 * from a Parcel.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NotificationDataList(
    @SerializedName("NotificationId")
    val notificationId: String? = null,
    @SerializedName("NotificationType")
    val notificationType: String? = null,
    @SerializedName("FromUserId")
    val fromUserId: String? = null,
    @SerializedName("ToUserId")
    val toUserId: String? = null,
    @SerializedName("EntityType")
    val entityType: String? = null,
    @SerializedName("EntityId")
    val entityId: String? = null,
    @SerializedName("NotificationText")
    var notificationText: String? = null,
    @SerializedName("NotificationOn")
    val notificationOn: String? = null,
    @SerializedName("LastAction")
    var lastAction: String? = null,
    @SerializedName("IsDelete")
    val isDelete: Boolean = false
) : Parcelable {
    /**
     * A Parcel stores no field names, so the reads must match the write order exactly; swapping
     * two lines would silently put, for example, toUserId into fromUserId.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notificationId)
        parcel.writeString(notificationType)
        parcel.writeString(fromUserId)
        parcel.writeString(toUserId)
        parcel.writeString(entityType)
        parcel.writeString(entityId)
        parcel.writeString(notificationText)
        parcel.writeString(notificationOn)
        parcel.writeString(lastAction)
        parcel.writeInt(if (isDelete) 1 else 0)
    }

    /**
     * Returning 0 reports that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationDataList> = object : Parcelable.Creator<NotificationDataList> {
            override fun createFromParcel(parcel: Parcel): NotificationDataList {
                return NotificationDataList(parcel)
            }

            // Android calls this to size an array when reading Parcelable arrays; every slot
            // starts as null.
            override fun newArray(size: Int): Array<NotificationDataList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
