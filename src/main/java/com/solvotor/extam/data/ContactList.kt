/*
 * Carries one contact entry between Android components by flattening its five fields into a Parcel
 * and rebuilding it through the CREATOR companion. The write side and the read side must use the
 * same field order.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

data class ContactList(
    val pos: Int,
    val memberId: String? = null,
    val name: String? = null,
    val number: String? = null,
    val roleId: Int

) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pos)
        parcel.writeString(memberId)
        parcel.writeString(name)
        parcel.writeString(number)
        parcel.writeInt(roleId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactList> {
        /**
         * Reads in exactly the order writeToParcel wrote: pos, memberId, name, number, roleId.
         * Reordering either side shifts every later value.
         */
        override fun createFromParcel(parcel: Parcel): ContactList {
            return ContactList(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ContactList?> {
            return arrayOfNulls(size)
        }
    }
}
