/*
 * Maps a supporting-document record from JSON through Gson, using each @SerializedName key, and
 * lets it cross Android components as a Parcel. writeToParcel emits the fields in a fixed sequence
 * and createFromParcel consumes them in that same sequence, so any field that is added or moved
 * must change in both places together.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SupportingDocumentsList(
        @field:SerializedName("SupportingDocumentId")
        val supportingDocumentId: Int? = null,

        @field:SerializedName("ExpenseId")
        val expenseId: Int? = null,

        @field:SerializedName("SupportingDocumentBase64")
        val supportingDocumentBase64: String? = null,

        @field:SerializedName("SupportingDocument")
        val supportingDocument: String? = null,

        @field:SerializedName("SupportingDocumentUrl")
        val supportingDocumentUrl: String? = null,

        @field:SerializedName("IsDeleted")
        val isDeleted: Boolean = false,

        @field:SerializedName("CreatedDate")
        val createdDate: String? = null,

        @field:SerializedName("CreatedBy")
        val createdBy: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nullable Ints carry a presence flag first: null writes only 0, while 42 writes 1 then
        // 42, so the reader knows whether a second int follows.
        if (supportingDocumentId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(supportingDocumentId)
        }

        if (expenseId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(expenseId)
        }

        dest.writeString(supportingDocumentBase64)
        dest.writeString(supportingDocument)
        dest.writeString(supportingDocumentUrl)
        // Booleans travel as ints, and the reader treats any nonzero value as true.
        dest.writeInt(if (isDeleted) 1 else 0)
        dest.writeString(createdDate)
        dest.writeString(createdBy)
    }

    companion object CREATOR : Parcelable.Creator<SupportingDocumentsList> {
        override fun createFromParcel(parcel: Parcel): SupportingDocumentsList {
            // Kotlin evaluates these named arguments in the order written, so each readInt pair
            // consumes the flag before the value, exactly as writeToParcel laid them out.
            val supportingDocumentsList = SupportingDocumentsList(
                    supportingDocumentId = if (parcel.readInt() == 0) null else parcel.readInt(),
                    expenseId = if (parcel.readInt() == 0) null else parcel.readInt(),
                    supportingDocumentBase64 = parcel.readString(),
                    supportingDocument = parcel.readString(),
                    supportingDocumentUrl = parcel.readString(),
                    isDeleted = parcel.readInt() != 0,
                    createdDate = parcel.readString(),
                    createdBy = parcel.readString()
            )

            return supportingDocumentsList
        }

        override fun newArray(size: Int): Array<SupportingDocumentsList?> {
            return arrayOfNulls(size)
        }
    }
}
