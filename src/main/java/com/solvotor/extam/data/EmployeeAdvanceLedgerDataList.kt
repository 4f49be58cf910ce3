/*
 * Holds one ledger row that Gson maps from JSON and that travels as a Parcelable inside the
 * envelope's list. Nullable Int fields go through writeNullableInt as a presence flag and then the
 * value, while strings go straight to writeString, which carries null itself. The Parcel
 * constructor reads the ten fields back in exactly the order writeToParcel writes them.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class EmployeeAdvanceLedgerDataList(

	@field:SerializedName("Advance")
	val advance: Int? = null,

	@field:SerializedName("Deducation")
	val deducation: Int? = null,

	@field:SerializedName("EntityDate")
	val entityDate: String? = null,

	@field:SerializedName("EntityId")
	val entityId: Int? = null,

	@field:SerializedName("EntityIndex")
	val entityIndex: Int? = null,

	@field:SerializedName("EntityNo")
	val entityNo: String? = null,

	@field:SerializedName("EntityRemaining")
	val entityRemaining: Int? = null,

	@field:SerializedName("EntityRemarks")
	val entityRemarks: String? = null,

	@field:SerializedName("EntityTable")
	val entityTable: String? = null,

	@field:SerializedName("EntityType")
	val entityType: String? = null
) : Parcelable {
	// Nullable ints are preceded by a presence flag (0 = null, 1 = present)
	constructor(parcel: Parcel) : this(
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		if (parcel.readInt() == 0) null else parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString()) {
	}

	/**
	 * Any change to this order, or to which fields are flagged, must be made in the constructor
	 * too, or every later read shifts.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		writeNullableInt(parcel, advance)
		writeNullableInt(parcel, deducation)
		parcel.writeString(entityDate)
		writeNullableInt(parcel, entityId)
		writeNullableInt(parcel, entityIndex)
		parcel.writeString(entityNo)
		writeNullableInt(parcel, entityRemaining)
		parcel.writeString(entityRemarks)
		parcel.writeString(entityTable)
		parcel.writeString(entityType)
	}

	/**
	 * For 250 this writes 1 then 250; for null it writes only 0, which the constructor checks
	 * before reading a value.
	 */
	private fun writeNullableInt(parcel: Parcel, value: Int?) {
		if (value == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(value)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The envelope's Parcel constructor calls createFromParcel for each row it reads.
	 */
	companion object CREATOR : Parcelable.Creator<EmployeeAdvanceLedgerDataList> {
		override fun createFromParcel(parcel: Parcel): EmployeeAdvanceLedgerDataList {
			return EmployeeAdvanceLedgerDataList(parcel)
		}

		override fun newArray(size: Int): Array<EmployeeAdvanceLedgerDataList?> {
			return arrayOfNulls(size)
		}
	}
}
