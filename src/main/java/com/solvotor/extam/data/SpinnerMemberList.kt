/*
 * Carries a member's user, project and account ids and a name through an Android Parcel;
 * writeToParcel and CREATOR must keep the same four-string order, because fields are matched only
 * by position.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

data class SpinnerMemberList(
        val userId: String? = null,
        val projectId: String? = null,
        val accountId: String? = null,
        val name: String? = null
) : Parcelable {

    /**
     * Only the name is shown, and a null name yields the text "null" rather than an empty string.
     */
    override fun toString(): String {
        return this.name.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.userId)
        dest.writeString(this.projectId)
        dest.writeString(this.accountId)
        dest.writeString(this.name)
    }

    companion object CREATOR : Parcelable.Creator<SpinnerMemberList> {
        override fun createFromParcel(parcel: Parcel): SpinnerMemberList {
            return SpinnerMemberList(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SpinnerMemberList?> {
            return arrayOfNulls(size)
        }
    }
}
