/*
 * Carries a response envelope that Gson fills from JSON by the serialized key names, and moves it
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel rely on the
 * same field order and presence flags, since a Parcel stores no names. Each row of the list uses
 * the row class's own parcel format.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class EmployeeAdvanceLedgerData(

	@field:SerializedName("Data")
	val employeeAdvanceLedgerDataList: ArrayList<EmployeeAdvanceLedgerDataList>? = ArrayList(),

	@field:SerializedName("ErrorMessage")
	val errorMessage: String? = null,

	@field:SerializedName("Exception")
	val exception: String? = null,

	@field:SerializedName("IsSuccess")
	val isSuccess: Boolean? = null,

	@field:SerializedName("Message")
	val message: String? = null,

	@field:SerializedName("TotalRecord")
	val totalRecord: Int? = null
) : Parcelable {
	// Nullable values are preceded by a presence flag (0 = null, 1 = present)
	constructor(parcel: Parcel) : this(
		if (parcel.readInt() == 0) null else {
			// The count follows the presence flag and sizes the list before its rows are read.
			val size = parcel.readInt()
			ArrayList<EmployeeAdvanceLedgerDataList>(size).apply {
				repeat(size) { add(EmployeeAdvanceLedgerDataList.createFromParcel(parcel)) }
			}
		},
		parcel.readString(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt() != 0,
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt()) {
	}

	/**
	 * Writes in the constructor's read order; for example, isSuccess true gives the ints 1, 1,
	 * while null gives just 0.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		val list = employeeAdvanceLedgerDataList
		if (list == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(list.size)
			for (item in list) {
				item.writeToParcel(parcel, flags)
			}
		}
		parcel.writeString(errorMessage)
		parcel.writeString(exception)
		// Copying the property into a local lets the compiler smart-cast it after the null check.
		val success = isSuccess
		if (success == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(if (success) 1 else 0)
		}
		parcel.writeString(message)
		val total = totalRecord
		if (total == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(total)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<EmployeeAdvanceLedgerData> {
		override fun createFromParcel(parcel: Parcel): EmployeeAdvanceLedgerData {
			return EmployeeAdvanceLedgerData(parcel)
		}

		override fun newArray(size: Int): Array<EmployeeAdvanceLedgerData?> {
			return arrayOfNulls(size)
		}
	}
}
