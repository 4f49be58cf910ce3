/*
 * Holds a salary response that Gson fills from keys such as "Data" and "IsSuccess", and copies it
 * into an Android Parcel and back by hand. writeToParcel and createFromParcel must visit the
 * fields in the same order, so adding or moving a property means editing both.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SalaryData(
    @SerializedName("Data")
    val salaryDataList: ArrayList<SalaryDataList> = arrayListOf(),
    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @SerializedName("Exception")
    val exception: String? = null,
    @SerializedName("IsSuccess")
    val isSuccess: Boolean? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("TotalRecord")
    val totalRecord: Int? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count goes first so the reader knows how many list entries to rebuild before it
        // reaches the string fields.
        parcel.writeInt(salaryDataList.size)
        salaryDataList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(errorMessage)
        parcel.writeString(exception)
        // Nullable values get a presence flag before the value: true writes 1 then 1, false writes
        // 1 then 0, and null writes a single 0.
        isSuccess?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(message)
        totalRecord?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SalaryData> {
        override fun createFromParcel(parcel: Parcel): SalaryData = SalaryData(
            arrayListOf<SalaryDataList>().apply {
                repeat(parcel.readInt()) {
                    add(SalaryDataList.CREATOR.createFromParcel(parcel))
                }
            },
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() }
        )

        override fun newArray(size: Int): Array<SalaryData?> = arrayOfNulls(size)
    }
}
