/*
 * Carries one category or task-user record as mutable properties and flattens it into an Android
 * Parcel so it can be passed between components. The write method and the CREATOR's read must
 * handle fields in the same sequence. Each nullable number and the nested employee list gets an
 * int flag before its value. Strings rely on Parcel's own null handling.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals and hashCode cover every constructor property, so changing UI-only state
 * such as isSelected makes two otherwise equal records unequal.
 */
data class CategoriesAllDataModel (
    var position: Int = 0,

    var id: Int = 0,

    var name: String? = null,

    var colorCode: String? = null,

    var iconName: String? = null,

    var icon: Int? = null,

    var accountId: Int? = null,

    var isUsed: Boolean = false,

    var status: Boolean = false,

    var isSelected: Boolean = false,
    var imageUrl: String? = null,
    var taskUserId: Int = 0,
    var taskId: Int = 0,
    var fromUserId: Int = 0,
    var toUserId: Int = 0,
    var lastSeenOn: String? = null,
    var createdDate: String? = null,
    var modifiedDate: String? = null,
    var createdBy: String? = null,
    var modifiedBy: String? = null,
    var employeeDataList: EmployeeDataList? = null
): Parcelable {

    // Nullable values are preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(position)
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(colorCode)
        parcel.writeString(iconName)
        // The property is copied to a local because a mutable var cannot be smart-cast to non-null
        // after the null check.
        val icon = this.icon
        if (icon == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(icon)
        }
        val accountId = this.accountId
        if (accountId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(accountId)
        }
        // Booleans travel as ints, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isUsed) 1 else 0)
        parcel.writeInt(if (status) 1 else 0)
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeString(imageUrl)
        parcel.writeInt(taskUserId)
        parcel.writeInt(taskId)
        parcel.writeInt(fromUserId)
        parcel.writeInt(toUserId)
        parcel.writeString(lastSeenOn)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
        val employeeDataList = this.employeeDataList
        if (employeeDataList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested list is written inline, so its CREATOR must read back exactly what its
            // writeToParcel wrote, or every later read shifts.
            employeeDataList.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoriesAllDataModel> {
        override fun createFromParcel(parcel: Parcel): CategoriesAllDataModel {
            // Constructor arguments are read positionally, so adding a field means inserting it at
            // the matching position in both methods.
            return CategoriesAllDataModel(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) EmployeeDataList.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<CategoriesAllDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
