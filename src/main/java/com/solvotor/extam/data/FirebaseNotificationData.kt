/*
 * Carries one notification's identifiers, type and read state between Android components by
 * flattening them into a Parcel and rebuilding them from it. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them, so the two change together.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

data class FirebaseNotificationData(
    var notificationId: Int = 0,
    var taskId: String? = null,
    var accountId: String? = null,
    var fromUserId: String? = null,
    var notificationType: String? = null,
    var isRead: Boolean = false,
) : Parcelable {
    /**
     * Reads an int, then four strings, then an int for the read state; a mismatch in order shifts
     * every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(notificationId)
        parcel.writeString(taskId)
        parcel.writeString(accountId)
        parcel.writeString(fromUserId)
        parcel.writeString(notificationType)
        // Stores isRead as an int, and the constructor treats any nonzero value as true.
        parcel.writeInt(if (isRead) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up CREATOR to rebuild instances, and newArray gives null slots for the caller
     * to fill.
     */
    companion object CREATOR : Parcelable.Creator<FirebaseNotificationData> {
        override fun createFromParcel(parcel: Parcel): FirebaseNotificationData {
            return FirebaseNotificationData(parcel)
        }

        override fun newArray(size: Int): Array<FirebaseNotificationData?> {
            return arrayOfNulls(size)
        }
    }
}
