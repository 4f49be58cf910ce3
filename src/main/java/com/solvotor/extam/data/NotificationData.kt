/*
 * Wraps a set of notifications with the total record count and the unread count, mapped from JSON
 * by SerializedName, and makes it Parcelable. The list is written as a length followed by each
 * element, then the two counts, and createFromParcel reads them back in that order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NotificationData(
    @SerializedName("Notifications") val notificationDataList: ArrayList<NotificationDataList>,
    @SerializedName("TotalRecord") val totalRecord: Int = 0,
    @SerializedName("TotalUnreadNotifications") val totalUnreadNotifications: Int = 0
) :
    Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(notificationDataList.size)
        for (nDataList in notificationDataList)
            nDataList.writeToParcel(parcel, flags)
        // The counts come after the list, so they are read only once every element has been
        // consumed; reading them earlier would pull element data instead.
        parcel.writeInt(totalRecord)
        parcel.writeInt(totalUnreadNotifications)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationData> {
            override fun createFromParcel(parcel: Parcel): NotificationData {
                val nDataListSize = parcel.readInt()
                // Giving the list the read length as its capacity avoids growing it while elements
                // are added.
                val nDataList = ArrayList<NotificationDataList>(nDataListSize)
                for (i in 0 until nDataListSize)
                    nDataList.add(NotificationDataList.CREATOR.createFromParcel(parcel))
                val tRecord = parcel.readInt()
                val tUnreadNotifications = parcel.readInt()
                return NotificationData(nDataList, tRecord, tUnreadNotifications)
            }

            override fun newArray(size: Int): Array<NotificationData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
