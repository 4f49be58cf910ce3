/*
 * Holds one bank account record mapped from JSON by Gson and makes it Parcelable by fixed
 * position. The order is nine strings, then isDefaultBank and isActive as ints, then three
 * strings. createFromParcel reads by position only, so adding or reordering a property means
 * changing both methods in step. BankData writes these records inline one after another, so a
 * mismatch here would shift every later read in the enclosing parcel.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BankDataList(
    @SerializedName("BankId") var bankId: String? = null,
    @SerializedName("AccountId") var accountId: String? = null,
    @SerializedName("ProjectId") var projectId: String? = null,
    @SerializedName("BankName") var bankName: String? = null,
    @SerializedName("AccountHolderName") var accountHolderName: String? = null,
    @SerializedName("AccountNo") var accountNo: String? = null,
    @SerializedName("IFSCCode") var IFSCCode: String? = null,
    @SerializedName("OpeningBalance") var openingBalance: String? = null,
    @SerializedName("HandleByUserId") var handleByUserId: String? = null,
    @SerializedName("IsDefaultBank") var isDefaultBank: Boolean = false,
    @SerializedName("IsActive") var isActive: Boolean = false,
    @SerializedName("CreatedBy") var createdBy: String? = null,
    @SerializedName("ModifiedBy") var modifiedBy: String? = null,
    @SerializedName("Remarks") var remarks: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bankId)
        parcel.writeString(accountId)
        parcel.writeString(projectId)
        parcel.writeString(bankName)
        parcel.writeString(accountHolderName)
        parcel.writeString(accountNo)
        parcel.writeString(IFSCCode)
        parcel.writeString(openingBalance)
        parcel.writeString(handleByUserId)
        // Booleans are encoded as 1 or 0. For example, a default bank that is inactive writes 1
        // and then 0 between handleByUserId and createdBy.
        parcel.writeInt(if (isDefaultBank) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeString(createdBy)
        parcel.writeString(modifiedBy)
        parcel.writeString(remarks)
    }

    /**
     * Returning 0 reports no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BankDataList> {
        override fun createFromParcel(parcel: Parcel): BankDataList {
            // Kotlin evaluates constructor arguments left to right, so each read fills the
            // property at the same position it was written from. The two readInt() != 0 checks
            // turn any nonzero value into true.
            return BankDataList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls of the requested size for the Parcelable framework to fill
         * when reading typed arrays.
         */
        override fun newArray(size: Int): Array<BankDataList?> {
            return arrayOfNulls(size)
        }
    }
}
