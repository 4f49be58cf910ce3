/*
 * Holds one member's receive, expense, transfer and net totals as nullable strings, together with
 * that member's profile, and moves them through a Parcel. writeToParcel emits the four amounts and
 * then the profile, and the Parcel constructor reads them in that same order. Any new field must
 * go into the same position in both.
 */
package com.solvotor.extam.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/** One member's money totals in a project. */
data class MembersSummaryDataList(
    @SerializedName("ReceiveAmount") val receiveAmount: String? = null,
    @SerializedName("ExpenseAmount") val expenseAmount: String? = null,
    @SerializedName("TransferAmount") val transferAmount: String? = null,
    @SerializedName("NetAmount") val netAmount: String? = null,
    @SerializedName("User") val user: Profile.ProfileDataList? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readParcelable(Profile.ProfileDataList::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(receiveAmount, expenseAmount, transferAmount, netAmount).forEach { parcel.writeString(it) }
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MembersSummaryDataList> {
        override fun createFromParcel(parcel: Parcel): MembersSummaryDataList = MembersSummaryDataList(parcel)

        override fun newArray(size: Int): Array<MembersSummaryDataList?> = arrayOfNulls(size)
    }
}
