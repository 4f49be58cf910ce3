/*
 * Maps one project row from the server, with a role id, approval settings, four money totals and
 * an optional nested project of the same type, and moves it through an Android Parcel.
 * writeToParcel writes 21 strings, then 5 flags as ints, then 4 doubles, then the nested project.
 * The Parcel constructor reads the same groups in the same order. Because the nested field is
 * itself a ProjectDataList, parceling recurses once per level of nesting and stops at the first
 * null.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One project of an account: its settings, the caller's role in it and its money totals. */
data class ProjectDataList(
    @SerializedName("ProjectId") val projectId: String? = null,
    @SerializedName("AccountId") val accountId: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("Logo") val logo: String? = null,
    @SerializedName("LogoUrl") val logoUrl: String? = null,
    @SerializedName("StartDate") val startDate: String? = null,
    @SerializedName("EndDate") val endDate: String? = null,
    @SerializedName("Budget") val budget: String? = null,
    @SerializedName("Address") val address: String? = null,
    @SerializedName("City") val city: String? = null,
    @SerializedName("State") val state: String? = null,
    @SerializedName("Zipcode") val zipCode: String? = null,
    @SerializedName("Latitude") var latitude: String? = null,
    @SerializedName("Longitude") var longitude: String? = null,
    @SerializedName("GMT") val gmt: String? = null,
    @SerializedName("RoleId") val roleId: String? = null,
    @SerializedName("AllowTransactionDays") val allowTransactionDays: String? = null,
    @SerializedName("CheckDuplicateEntryMinAmount") val checkDuplicateEntryMinAmount: String? = null,
    @SerializedName("CreatedBy") val createdBy: String? = null,
    @SerializedName("ModifiedBy") val modifiedBy: String? = null,
    @SerializedName("IsFinished") val isFinished: Boolean = false,
    @SerializedName("IsOnGoing") val isOnGoing: Boolean = false,
    @SerializedName("IsAutoApprove") val isAutoApprove: Boolean = false,
    @SerializedName("AutoApproveAccountantTransaction") val autoApproveAccountantTransaction: Boolean = false,
    @SerializedName("AccountantCanReviseTransaction") val accountantCanReviseTransaction: Boolean = false,
    @SerializedName("ExpenseAmount") val expenseAmount: Double = 0.0,
    @SerializedName("ReceiveAmount") val receiveAmount: Double = 0.0,
    @SerializedName("TransferAmount") val transferAmount: Double = 0.0,
    @SerializedName("NetAmount") val netAmount: Double = 0.0,
    @SerializedName("Project") val project: ProjectDataList? = null
) : Parcelable {

    // Reads 21 strings from projectId to modifiedBy, then isFinished, isOnGoing, isAutoApprove,
    // autoApproveAccountantTransaction and accountantCanReviseTransaction as readInt() != 0, then
    // the expense, receive, transfer and net amounts. The amounts are non-null with 0.0 defaults,
    // so plain readDouble is enough for them.
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
        parcel.readInt() != 0, parcel.readInt() != 0, parcel.readDouble(), parcel.readDouble(), parcel.readDouble(),
        parcel.readDouble(), parcel.readParcelable(ProjectDataList::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(
            projectId, accountId, name, description, logo, logoUrl, startDate, endDate, budget, address, city, state,
            zipCode, latitude, longitude, gmt, roleId, allowTransactionDays, checkDuplicateEntryMinAmount, createdBy,
            modifiedBy
        ).forEach { parcel.writeString(it) }
        // Each flag becomes 1 or 0 in the same order in which the constructor turns it back with
        // != 0; for example isAutoApprove true is written as 1 and read as true.
        listOf(
            isFinished, isOnGoing, isAutoApprove, autoApproveAccountantTransaction, accountantCanReviseTransaction
        ).forEach { parcel.writeInt(if (it) 1 else 0) }
        // The totals are written as raw doubles, so a value such as 1250.5 returns exactly; no
        // null marker is needed because these fields cannot be null.
        listOf(expenseAmount, receiveAmount, transferAmount, netAmount).forEach { parcel.writeDouble(it) }
        // The read side passes ProjectDataList's own class loader, so the nested project is
        // rebuilt with this same CREATOR. A project whose inner project has a null project writes
        // two objects and a null marker, and reads back the same two-level chain.
        parcel.writeParcelable(project, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProjectDataList> {
        override fun createFromParcel(parcel: Parcel): ProjectDataList = ProjectDataList(parcel)

        override fun newArray(size: Int): Array<ProjectDataList?> = arrayOfNulls(size)
    }
}
