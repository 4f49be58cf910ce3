/*
 * Carries one transaction record that Gson builds from JSON, including nested user and project
 * objects, and flattens it into a Parcel so it can pass between Android components. writeToParcel
 * and CREATOR.createFromParcel are a matched pair: the reader takes values in exactly the order
 * the writer puts them in. Each nested object's own parcel code is called inline to write or read
 * its data.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TransactionDataList(
    @SerializedName("TransactionDate")
    val transactionDate: String? = null,

    @SerializedName("TransactionAmount")
    val transactionAmount: String? = null,

    @SerializedName("Head")
    val head: String? = null,

    @SerializedName("Description")
    val description: String? = null,

    @SerializedName("PaidBy")
    val paidBy: String? = null,

    @SerializedName("ActionType")
    val actionType: String? = null,

    @SerializedName("FromUser")
    val fromUser: Profile.ProfileDataList? = null,

    @SerializedName("ToUser")
    val toUser: Profile.ProfileDataList? = null,

    @SerializedName("Project")
    val project: ProjectDataList? = null,

    @SerializedName("EntityTable")
    val entityTable: String? = null,

    @SerializedName("EntityId")
    val entityId: String? = null,

    @SerializedName("VendorName")
    val vendorName: String? = null,

    @SerializedName("InvoiceFile")
    val invoiceFile: String? = null,

    @SerializedName("HasSupportingDocument")
    val hasSupportingDocument: Boolean = false
) : Parcelable {

    /**
     * Writes six strings, then three optional nested objects, then four strings and the boolean;
     * any change here needs the matching change in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transactionDate)
        parcel.writeString(transactionAmount)
        parcel.writeString(head)
        parcel.writeString(description)
        parcel.writeString(paidBy)
        parcel.writeString(actionType)
        // Nested objects are written as a presence flag followed by their own data
        if (fromUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested object's fields follow its flag of 1 directly in the same parcel, so its
            // own reader must consume exactly what its writer produced.
            fromUser.writeToParcel(parcel, flags)
        }
        if (toUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            toUser.writeToParcel(parcel, flags)
        }
        if (project == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            project.writeToParcel(parcel, flags)
        }
        parcel.writeString(entityTable)
        parcel.writeString(entityId)
        parcel.writeString(vendorName)
        parcel.writeString(invoiceFile)
        // The boolean is stored as an int, 1 or 0, and the reader treats any non-zero value as
        // true.
        parcel.writeInt(if (hasSupportingDocument) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransactionDataList> {
        override fun createFromParcel(parcel: Parcel): TransactionDataList {
            // Arguments are evaluated left to right, so each read takes the next value in the
            // parcel. For example, a fromUser flag of 0 gives null, and the next readInt is then
            // toUser's flag.
            return TransactionDataList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Profile.ProfileDataList.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) ProjectDataList.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<TransactionDataList?> {
            return arrayOfNulls(size)
        }
    }
}
