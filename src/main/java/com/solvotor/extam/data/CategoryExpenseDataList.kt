/*
 * Holds one row of the expenses-by-category report, with its project and user nested. It is
 * parcelled as eight strings, two nullable values and then the two nested objects, in the same
 * order on both sides.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One expense row of the expenses-by-category report. */
data class CategoryExpenseDataList(
    @SerializedName("ExpenseId") val expenseId: String? = null,
    @SerializedName("AccountId") val accountId: String? = null,
    @SerializedName("ProjectId") val projectId: String? = null,
    @SerializedName("ExpenseHead") val expenseHead: String? = null,
    @SerializedName("ExpenseDate") val expenseDate: String? = null,
    @SerializedName("Amount") val amount: String? = null,
    @SerializedName("VendorName") val vendorName: String? = null,
    @SerializedName("InvoiceFile") val invoiceFile: String? = null,
    @SerializedName("PaidBy") val paidBy: Int? = null,
    @SerializedName("HasSupportingDocument") val hasSupportingDocument: Boolean? = null,
    @SerializedName("Project") val project: ProjectDataList? = null,
    @SerializedName("User") val user: Profile.ProfileDataList? = null
) : Parcelable {

    /**
     * paidBy and hasSupportingDocument use readValue so a null written by writeValue comes back as
     * null. The nested objects are read with their own class loaders so their creators can be
     * found.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
        parcel.readParcelable(ProjectDataList::class.java.classLoader),
        parcel.readParcelable(Profile.ProfileDataList::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(
            expenseId, accountId, projectId, expenseHead, expenseDate, amount, vendorName, invoiceFile
        ).forEach { parcel.writeString(it) }
        // writeValue tags each value with its type, which lets null, an Int and a Boolean share
        // this one call.
        listOf(paidBy, hasSupportingDocument).forEach { parcel.writeValue(it) }
        // writeParcelable records the nested object's class name along with its data and accepts
        // null; flags are passed on unchanged.
        parcel.writeParcelable(project, flags)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CategoryExpenseDataList> {
        override fun createFromParcel(parcel: Parcel): CategoryExpenseDataList = CategoryExpenseDataList(parcel)

        override fun newArray(size: Int): Array<CategoryExpenseDataList?> = arrayOfNulls(size)
    }
}
