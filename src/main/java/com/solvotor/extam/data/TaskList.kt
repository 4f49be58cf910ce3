/*
 * Wraps a server response with a success flag, a list of TasksDataList entries and message, error
 * and exception texts, read from JSON through SerializedName keys. For Parcelable, the list is
 * written as a count followed by each element. The constructor reads that count back and rebuilds
 * each element through TasksDataList.CREATOR.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TaskList (

	@SerializedName("IsSuccess") val isSuccess : Boolean = false,
	@SerializedName("Data") val taskDataList: ArrayList<TasksDataList>,
	@SerializedName("Message") val message: String?=null,
	@SerializedName("ErrorMessage") val errorMessage: String?=null,
	@SerializedName("Exception") val exception: String?=null
): Parcelable {
	constructor(parcel: Parcel) : this(
		parcel.readInt() != 0,
		arrayListOf<TasksDataList>().apply {
			// The count comes first, so a list of 3 is read as 3 followed by three records; a
			// count of 0 gives an empty list.
			val count = parcel.readInt()

			for (i in 0 until count) {
				add(TasksDataList.CREATOR.createFromParcel(parcel))
			}
		},
		parcel.readString(),
		parcel.readString(),

		parcel.readString()
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// A Parcel stores the boolean as 1 or 0, and the constructor turns it back with readInt()
		// != 0.
		parcel.writeInt(if (isSuccess) 1 else 0)
		parcel.writeInt(taskDataList?.size!!)
		taskDataList?.forEach {
			it.writeToParcel(parcel, flags)
		}
		parcel.writeString(message)
		parcel.writeString(errorMessage)
		parcel.writeString(exception)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<TaskList> {
		override fun createFromParcel(parcel: Parcel): TaskList {
			return TaskList(parcel)
		}

		override fun newArray(size: Int): Array<TaskList?> {
			return arrayOfNulls(size)
		}
	}
}
